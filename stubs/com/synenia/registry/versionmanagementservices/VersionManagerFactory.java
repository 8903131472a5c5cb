/*
 * Stand-in for the registry's version service (host package, not part of this bundle).
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;

public final class VersionManagerFactory {

	private VersionManagerFactory() {
	}

	public static VersionManager getInstance(JAXRAccessor accessor) {
		return new VersionManager(accessor);
	}
}
