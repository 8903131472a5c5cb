/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): the registry access that
 * the host's services work through.
 */
package com.synenia.jaxr;

public class JAXRAccessor {
	private final SyneNiaConnection m_connection;

	public JAXRAccessor(SyneNiaConnection connection) {
		m_connection = connection;
	}

	public SyneNiaRegistryService getRegistryService() {
		return (SyneNiaRegistryService) m_connection.getRegistryService();
	}

	public SyneNiaQueryManager getQueryManager() {
		return (SyneNiaQueryManager) getRegistryService().getBusinessQueryManager();
	}

	public SyneNiaLifeCycleManager getLifeCycleManager() {
		return (SyneNiaLifeCycleManager) getRegistryService().getBusinessLifeCycleManager();
	}
}
