/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a versioned registry entry.
 */
package com.synenia.jaxr.infomodel;

import com.synenia.jaxr.SyneNiaRegistry;

import java.util.Date;

import javax.xml.registry.infomodel.RegistryEntry;

public class SyneNiaRegistryEntry extends SyneNiaRegistryObject implements RegistryEntry {
	private int m_majorVersion = 1;
	private int m_minorVersion = 0;
	private String m_userVersion = null;

	public SyneNiaRegistryEntry(SyneNiaRegistry registry) {
		super(registry);
	}

	public String getKind() {
		return "RegistryEntry";
	}

	public int getMajorVersion() {
		return m_majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		m_majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return m_minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		m_minorVersion = minorVersion;
	}

	public String getUserVersion() {
		return m_userVersion;
	}

	public void setUserVersion(String userVersion) {
		m_userVersion = userVersion;
	}

	public int getStatus() {
		throw unsupported();
	}

	public int getStability() {
		throw unsupported();
	}

	public void setStability(int stability) {
		throw unsupported();
	}

	public Date getExpiration() {
		throw unsupported();
	}

	public void setExpiration(Date expiration) {
		throw unsupported();
	}
}
