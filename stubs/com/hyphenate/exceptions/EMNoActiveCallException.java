// Stand-in for the Hyphenate chat SDK's EMNoActiveCallException: no call to end.
package com.hyphenate.exceptions;

public class EMNoActiveCallException extends HyphenateException {

	public EMNoActiveCallException(String message) {
		super(message);
	}
}
