/*
 * Stand-in for the registry's user directory (host package, not part of this bundle): a user with its roles and the
 * permissions they grant.
 */
package com.synenia.resourceaccess.resources;

import com.synenia.resourceaccess.managers.ResourceAccessManager;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;
import javax.xml.registry.infomodel.User;

public class SyneNiaUser {
	private static final String ROLE_TYPE = "{http://namespaces.SyneNia.com/Schema}Role";
	private static final String PERMISSIONS_SLOT = "{http://namespaces.SyneNia.com/Schema}permissions";

	private final ResourceAccessManager m_resourceManager;
	private final User m_user;

	public SyneNiaUser(ResourceAccessManager resourceManager, User user) {
		m_resourceManager = resourceManager;
		m_user = user;
	}

	public User getUserObject() {
		return m_user;
	}

	public String getId() throws JAXRException {
		return m_user.getKey().getId();
	}

	public Collection<SyneNiaRole> getRoles() throws JAXRException {
		Collection<SyneNiaRole> roles = new ArrayList<SyneNiaRole>();
		for (RegistryObject role : m_resourceManager.findEntriesOfUser(ROLE_TYPE, m_user)) {
			roles.add(new SyneNiaRole(role.getKey().getId()));
		}
		return roles;
	}

	/** Whether a role of the user grants the permission for the user's own organization. */
	public boolean hasPermission(SyneNiaPermission permission) throws JAXRException {
		return getOrganizationsWith(permission).contains(m_user.getOrganization());
	}

	/** The organizations for which a role of the user grants the permission. */
	public Collection<Organization> getOrganizationsWith(SyneNiaPermission permission) throws JAXRException {
		Collection<Organization> organizations = new ArrayList<Organization>();
		for (RegistryObject role : m_resourceManager.findEntriesOfUser(ROLE_TYPE, m_user)) {
			Slot permissions = role.getSlot(PERMISSIONS_SLOT);
			if (permissions != null && permissions.getValues().contains(permission.getKey())) {
				organizations.add(role.getSubmittingOrganization());
			}
		}
		return organizations;
	}
}
