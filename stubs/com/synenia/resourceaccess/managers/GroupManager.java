/*
 * Stand-in for the registry's user directory (host package, not part of this bundle).
 */
package com.synenia.resourceaccess.managers;

import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.resourceaccess.resources.SyneNiaGroup;
import com.synenia.resourceaccess.resources.SyneNiaUser;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;

public class GroupManager {
	private static final String EXTERNAL_GROUPS_SLOT = "{http://namespaces.SyneNia.com/Schema}externalGroups";

	private final ResourceAccessManager m_resourceManager;

	GroupManager(ResourceAccessManager resourceManager) {
		m_resourceManager = resourceManager;
	}

	/** The registry groups of the user, and the external groups it is a member of. */
	public Collection<SyneNiaGroup> getGroups(SyneNiaUser user) throws JAXRException {
		Collection<SyneNiaGroup> groups = new ArrayList<SyneNiaGroup>();
		for (RegistryObject group : m_resourceManager.findEntriesOfUser("{http://namespaces.SyneNia.com/Schema}Group", user.getUserObject())) {
			groups.add(new SyneNiaGroup(group.getKey().getId(), group.getName(), false));
		}
		Slot externalGroups = user.getUserObject().getSlot(EXTERNAL_GROUPS_SLOT);
		if (externalGroups != null) {
			for (Object name : externalGroups.getValues()) {
				groups.add(new SyneNiaGroup(null, new SyneNiaInternationalString((String) name), true));
			}
		}
		return groups;
	}
}
