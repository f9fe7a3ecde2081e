/* Stand-in for the Facebook client's error answer (sign-in service, not rebuilt here). */
package com.calvotor.sdk.lib.fb;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errorType;

	public FacebookError(final String message, final String errorType) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
