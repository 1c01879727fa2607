package com.dranero.security.util;

public class EncoderData {

	/**
	 * @return true when value is neither null nor empty
	 */
	public static boolean checkUtils(String value) {
		return value != null && value.length() > 0;
	}
}
