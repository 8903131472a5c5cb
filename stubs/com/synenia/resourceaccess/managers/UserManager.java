/*
 * Stand-in for the registry's user directory (host package, not part of this bundle).
 */
package com.synenia.resourceaccess.managers;

import com.synenia.resourceaccess.resources.SyneNiaPermission;
import com.synenia.resourceaccess.resources.SyneNiaUser;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.User;

public class UserManager {
	private final ResourceAccessManager m_resourceManager;

	UserManager(ResourceAccessManager resourceManager) {
		m_resourceManager = resourceManager;
	}

	public SyneNiaUser getUser(User user) {
		return new SyneNiaUser(m_resourceManager, user);
	}

	/** The organizations for which a role of the user grants the permission. */
	public Collection<Organization> getOrganizations(SyneNiaUser user, SyneNiaPermission permission) throws JAXRException {
		return user.getOrganizationsWith(permission);
	}
}
