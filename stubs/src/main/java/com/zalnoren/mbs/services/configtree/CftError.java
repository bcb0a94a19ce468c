/*
 * Stand-in for the maker's config tree API, written from the servlet's calls.
 */
package com.zalnoren.mbs.services.configtree;

public class CftError {
	private final String message;
	private final String[] path;
	private final Throwable throwable;

	public CftError(String message) {
		this(message, null);
	}

	public CftError(String message, String[] path) {
		this.message = message;
		this.path = path;
		this.throwable = null;
	}

	public CftError(Throwable t) {
		this.message = t.getMessage();
		this.path = null;
		this.throwable = t;
	}

	public String getMessage() {
		return message;
	}

	public String[] getPath() {
		return path;
	}

	/** No constructor the callers use names a property. */
	public String getProperty() {
		return null;
	}

	/** No constructor the callers use names a value. */
	public String getStringValue() {
		return null;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
