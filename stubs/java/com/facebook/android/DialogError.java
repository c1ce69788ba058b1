// Stand-in for the Facebook Android SDK's DialogError (a Facebook dialog that failed).
package com.facebook.android;

public class DialogError extends Throwable {

	/**
	 * The SDK's constructor also takes an error code and failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
