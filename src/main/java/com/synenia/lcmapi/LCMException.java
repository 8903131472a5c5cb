/*
 * Checked exception for LCM calls; VersioningUtil wraps each JAXRException in it through the
 * cause-only constructor.
 */
package com.synenia.lcmapi;

/**
 * Thrown by the LCM API.
 */
public class LCMException extends Exception {

	private static final long serialVersionUID = 1L;

	public LCMException(String message) {
		super(message);
	}

	public LCMException(String message, Throwable cause) {
		super(message, cause);
	}

	public LCMException(Throwable cause) {
		super(cause);
	}
}
