/*
 * Stand-in for the registry's user directory (host package, not part of this bundle): a permission, by its key.
 */
package com.synenia.resourceaccess.resources;

public class SyneNiaPermission {
	private final String m_key;

	public SyneNiaPermission(String key) {
		m_key = key;
	}

	String getKey() {
		return m_key;
	}
}
