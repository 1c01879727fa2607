// Stand-in for xUtils 2's HttpException: an HTTP error status or an I/O failure.
package com.lidroid.xutils.exception;

/**
 * Carries no status code, unlike xUtils 2's getExceptionCode.
 */
public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}
}
