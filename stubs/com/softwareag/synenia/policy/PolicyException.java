/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle).
 */
package com.softwareag.synenia.policy;

public class PolicyException extends Exception {
	private static final long serialVersionUID = 1L;

	public PolicyException(Throwable cause) {
		super(cause);
	}
}
