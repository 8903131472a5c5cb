/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a registry key.
 */
package com.synenia.jaxr.infomodel;

import javax.xml.registry.infomodel.Key;

public class SyneNiaKey implements Key {
	private String m_id;

	public SyneNiaKey(String id) {
		m_id = id;
	}

	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		m_id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SyneNiaKey && m_id.equals(((SyneNiaKey) other).m_id);
	}

	@Override
	public int hashCode() {
		return m_id.hashCode();
	}

	@Override
	public String toString() {
		return m_id;
	}
}
