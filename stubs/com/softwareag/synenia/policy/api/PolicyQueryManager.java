/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle): reads policies from the registry.
 */
package com.softwareag.synenia.policy.api;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;

import javax.xml.registry.JAXRException;

public class PolicyQueryManager {
	public static final String POLICY_TYPE = "{http://namespaces.SyneNia.com/Schema}Policy";

	private final JAXRAccessor m_accessor;

	public PolicyQueryManager(JAXRAccessor accessor) {
		m_accessor = accessor;
	}

	/** The policy of the key, or null where the key names no policy. */
	public Policy getPolicy(String key) throws JAXRException {
		SyneNiaRegistryObject policy = (SyneNiaRegistryObject) m_accessor.getQueryManager().getRegistryObject(key);
		return policy != null && POLICY_TYPE.equals(policy.getObjectType().getValue()) ? new Policy(policy) : null;
	}
}
