/*
 * Stand-in for the registry's user directory (host package, not part of this bundle): a group of the registry, or an
 * external (registered) group known by its name.
 */
package com.synenia.resourceaccess.resources;

import javax.xml.registry.infomodel.InternationalString;

public class SyneNiaGroup {
	private final String m_id;
	private final InternationalString m_displayName;
	private final boolean m_registered;

	public SyneNiaGroup(String id, InternationalString displayName, boolean registered) {
		m_id = id;
		m_displayName = displayName;
		m_registered = registered;
	}

	public String getId() {
		return m_id;
	}

	public InternationalString getDisplayName() {
		return m_displayName;
	}

	public boolean isRegistered() {
		return m_registered;
	}
}
