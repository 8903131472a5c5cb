/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a connection to the
 * in-memory registry of its query-manager URL. The property com.synenia.jaxr.activeSoaEdition (default true) says
 * whether the registry runs the full edition, where policies run.
 */
package com.synenia.jaxr;

import java.net.PasswordAuthentication;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.xml.registry.Connection;
import javax.xml.registry.RegistryService;

public class SyneNiaConnection implements Connection {
	public static final String QUERY_MANAGER_URL = "javax.xml.registry.queryManagerURL";
	public static final String ACTIVE_SOA_EDITION = "com.synenia.jaxr.activeSoaEdition";

	private final Properties m_properties;
	private final SyneNiaRegistryService m_registryService;
	private Set m_credentials = new HashSet();
	private boolean m_closed = false;
	private boolean m_synchronous = true;

	SyneNiaConnection(Properties properties) {
		m_properties = properties;
		m_registryService = new SyneNiaRegistryService(this, SyneNiaRegistry.forUrl(getQueryManagerURL()));
	}

	public RegistryService getRegistryService() {
		return m_registryService;
	}

	public String getQueryManagerURL() {
		return m_properties.getProperty(QUERY_MANAGER_URL);
	}

	public boolean isActiveSoaEdition() {
		return Boolean.parseBoolean(m_properties.getProperty(ACTIVE_SOA_EDITION, "true"));
	}

	public Locale getErrorMessageLocale() {
		return Locale.ENGLISH;
	}

	public Properties getSSLProperties() {
		return new Properties();
	}

	public void setCredentials(Set credentials) {
		m_credentials = credentials;
	}

	public Set getCredentials() {
		return m_credentials;
	}

	/** The user name and password of the credentials, or null without credentials. */
	public PasswordAuthentication getPasswordAuthentication() {
		for (Object credential : m_credentials) {
			if (credential instanceof PasswordAuthentication) {
				return (PasswordAuthentication) credential;
			}
		}
		return null;
	}

	public void close() {
		m_closed = true;
	}

	public boolean isClosed() {
		return m_closed;
	}

	public boolean isSynchronous() {
		return m_synchronous;
	}

	/**
	 * Only recorded: the stub's answers are always complete at once, while JAXR answers
	 * asynchronously when this is false.
	 */
	public void setSynchronous(boolean synchronous) {
		m_synchronous = synchronous;
	}
}
