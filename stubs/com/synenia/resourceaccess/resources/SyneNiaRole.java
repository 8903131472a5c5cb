/*
 * Stand-in for the registry's user directory (host package, not part of this bundle): a role, by its registry key.
 */
package com.synenia.resourceaccess.resources;

public class SyneNiaRole {
	private final String m_id;

	SyneNiaRole(String id) {
		m_id = id;
	}

	public String getId() {
		return m_id;
	}
}
