/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): opens connections to
 * the in-memory registry named by the property javax.xml.registry.queryManagerURL.
 */
package com.synenia.jaxr;

import java.util.Collection;
import java.util.Properties;

import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.FederatedConnection;
import javax.xml.registry.InvalidRequestException;
import javax.xml.registry.JAXRException;

public class SyneNiaConnectionFactory extends ConnectionFactory {
	private Properties m_properties = new Properties();

	public void setProperties(Properties properties) {
		m_properties = properties;
	}

	public Properties getProperties() {
		return m_properties;
	}

	public Connection createConnection() throws JAXRException {
		if (m_properties.getProperty(SyneNiaConnection.QUERY_MANAGER_URL) == null) {
			throw new InvalidRequestException("no " + SyneNiaConnection.QUERY_MANAGER_URL);
		}
		return new SyneNiaConnection(m_properties);
	}

	public FederatedConnection createFederatedConnection(Collection connections) {
		// JAXR reports this with UnsupportedCapabilityException; this unchecked one escapes
		// JAXRException handlers.
		throw new UnsupportedOperationException("not offered by the registry stand-in");
	}
}
