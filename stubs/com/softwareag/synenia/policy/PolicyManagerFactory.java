/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle).
 */
package com.softwareag.synenia.policy;

import com.softwareag.synenia.policy.api.PolicyQueryManager;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.SyneNiaConnection;

import javax.xml.registry.Connection;

public final class PolicyManagerFactory {

	private PolicyManagerFactory() {
	}

	public static PolicyQueryManager getPolicyQueryManager(Connection connection) throws PolicyException {
		return new PolicyQueryManager(new JAXRAccessor((SyneNiaConnection) connection));
	}
}
