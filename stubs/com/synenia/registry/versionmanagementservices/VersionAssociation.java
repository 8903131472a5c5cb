/*
 * Stand-in for the registry's version service (host package, not part of this bundle): reads the version links, the
 * "supersedes" associations from a newer version of an object to the version before it.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;

import java.util.Collection;
import java.util.Collections;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.RegistryObject;

public class VersionAssociation {
	public static final String SUPERSEDES = "uddi:c8434162-34db-b010-0e54-49c24f28f862";

	private final JAXRAccessor m_accessor;

	public VersionAssociation(JAXRAccessor accessor) {
		m_accessor = accessor;
	}

	/** The stored newer version of the object: the one that supersedes it, else null. */
	public RegistryObject getSourceVersionObject(RegistryObject registryObject) throws JAXRException {
		Collection newer = m_accessor.getQueryManager().findObjectsByAssociation(null, null, registryObject.getKey().getId(),
				Collections.singletonList(m_accessor.getQueryManager().getRegistryObject(SUPERSEDES))).getCollection();
		return newer.isEmpty() ? null : (RegistryObject) newer.iterator().next();
	}

	/** The version before the object: the one it supersedes, else null. */
	static RegistryObject getTargetVersionObject(RegistryObject registryObject) throws JAXRException {
		for (Object association : registryObject.getAssociations()) {
			if (SUPERSEDES.equals(((Association) association).getAssociationType().getKey().getId())) {
				return ((Association) association).getTargetObject();
			}
		}
		return null;
	}
}
