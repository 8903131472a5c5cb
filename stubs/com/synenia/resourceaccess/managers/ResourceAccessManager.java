/*
 * Stand-in for the registry's user directory (host package, not part of this bundle). It reads users, groups and
 * roles from the registry: a group or role is a registry entry classified with the Group or Role type, and a user
 * belongs to it when it holds an association to the user. A role grants the permissions (keys) that its slot
 * {http://namespaces.SyneNia.com/Schema}permissions names, for its submitting organization. A user is a member of the
 * external groups that its slot {http://namespaces.SyneNia.com/Schema}externalGroups names.
 */
package com.synenia.resourceaccess.managers;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.resourceaccess.resources.SyneNiaUser;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.User;

public class ResourceAccessManager {
	private final JAXRAccessor m_accessor;
	private User m_currentUser = null;

	public ResourceAccessManager(SyneNiaConnection connection) {
		m_accessor = new JAXRAccessor(connection);
	}

	/** Signs in the user of the connection. */
	public void open() throws JAXRException {
		m_currentUser = m_accessor.getRegistryService().getCaller();
		if (m_currentUser == null) {
			throw new JAXRException("the user of the connection is not registered");
		}
	}

	public SyneNiaUser getCurrentUser() {
		return new SyneNiaUser(this, m_currentUser);
	}

	public GroupManager getGroupManager() {
		return new GroupManager(this);
	}

	public UserManager getUserManager() {
		return new UserManager(this);
	}

	public PermissionManager getPermissionManager() {
		return new PermissionManager();
	}

	/** The stored entries of the type (Group or Role) that hold an association to the user. */
	public Collection<RegistryObject> findEntriesOfUser(String typeValue, User user) throws JAXRException {
		Collection<RegistryObject> entries = new ArrayList<RegistryObject>();
		for (Object entry : m_accessor.getQueryManager().findObjects(null, typeValue, null, null, null, null, null).getCollection()) {
			if (((RegistryObject) entry).getAssociatedObjects().contains(user)) {
				entries.add((RegistryObject) entry);
			}
		}
		return entries;
	}
}
