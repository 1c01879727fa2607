// Stand-in for the Hyphenate chat SDK's EMServiceNotReadyException: not connected.
package com.hyphenate.exceptions;

public class EMServiceNotReadyException extends HyphenateException {

	public EMServiceNotReadyException(String message) {
		super(message);
	}
}
