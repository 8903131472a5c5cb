/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle).
 */
package com.softwareag.synenia.policy;

import com.softwareag.synenia.policy.api.IPolicyClient;
import com.synenia.jaxr.SyneNiaConnection;

import javax.xml.registry.Connection;

public final class PolicyClientFactory {

	private PolicyClientFactory() {
	}

	public static IPolicyClient getPolicyClient(Connection connection) throws PolicyException {
		return new PolicyClient((SyneNiaConnection) connection);
	}
}
