/* Stand-in for the Facebook client's dialog error (sign-in service, not rebuilt here). */
package com.calvotor.sdk.lib.fb;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	private final String failingUrl;

	public DialogError(final String message, final int errorCode, final String failingUrl) {
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFailingUrl() {
		return failingUrl;
	}
}
