/*
 * Stand-in for the registry's version service (host package, not part of this bundle).
 */
package com.synenia.registry.versionmanagementservices;

public class VersionException extends Exception {
	private static final long serialVersionUID = 1L;

	public VersionException(Throwable cause) {
		super(cause);
	}
}
