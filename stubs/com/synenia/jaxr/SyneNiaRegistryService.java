/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): the registry service of a connection.
 */
package com.synenia.jaxr;

import java.net.PasswordAuthentication;
import java.util.Locale;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.CapabilityProfile;
import javax.xml.registry.DeclarativeQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.User;

/**
 * Hands out one query manager and one life-cycle manager, both bound to this service and the
 * shared in-memory registry. getCaller looks up the connection's user name among stored users, and
 * the five JAXR features below throw instead of answering.
 */
public class SyneNiaRegistryService implements RegistryService {
	private final SyneNiaConnection m_connection;
	private final SyneNiaRegistry m_registry;
	private final SyneNiaQueryManager m_queryManager;
	private final SyneNiaLifeCycleManager m_lifeCycleManager;

	SyneNiaRegistryService(SyneNiaConnection connection, SyneNiaRegistry registry) {
		m_connection = connection;
		m_registry = registry;
		m_queryManager = new SyneNiaQueryManager(this, registry);
		m_lifeCycleManager = new SyneNiaLifeCycleManager(this, registry);
	}

	public BusinessQueryManager getBusinessQueryManager() {
		return m_queryManager;
	}

	public BusinessLifeCycleManager getBusinessLifeCycleManager() {
		return m_lifeCycleManager;
	}

	public SyneNiaConnection getConnection() {
		return m_connection;
	}

	/** The stored user named as the user of the connection's credentials, or null. */
	public User getCaller() throws JAXRException {
		PasswordAuthentication authentication = m_connection.getPasswordAuthentication();
		return authentication == null ? null : m_registry.findUser(authentication.getUserName());
	}

	public Locale getUserAccountLocale() {
		return m_connection.getErrorMessageLocale();
	}

	public CapabilityProfile getCapabilityProfile() {
		throw new UnsupportedOperationException("not offered by the registry stand-in");
	}

	public DeclarativeQueryManager getDeclarativeQueryManager() {
		throw new UnsupportedOperationException("not offered by the registry stand-in");
	}

	public BulkResponse getBulkResponse(String requestId) {
		throw new UnsupportedOperationException("not offered by the registry stand-in");
	}

	public ClassificationScheme getDefaultPostalScheme() {
		throw new UnsupportedOperationException("not offered by the registry stand-in");
	}

	public String makeRegistrySpecificRequest(String request) {
		throw new UnsupportedOperationException("not offered by the registry stand-in");
	}
}
