/*
 * Stand-in for the registry's user directory (host package, not part of this bundle).
 */
package com.synenia.resourceaccess.factory;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.resourceaccess.managers.ResourceAccessManager;

import java.util.Set;

public class ResourceAccessManagerFactory {

	public static ResourceAccessManagerFactory newInstance() {
		return new ResourceAccessManagerFactory();
	}

	/** A resource manager over the registry of the connection in the information. */
	public ResourceAccessManager createResourceManager(Set information) {
		for (Object item : information) {
			if (item instanceof SyneNiaConnection) {
				return new ResourceAccessManager((SyneNiaConnection) item);
			}
		}
		throw new IllegalArgumentException("no registry connection in " + information);
	}
}
