/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle): a policy, active while it is in
 * a lifecycle state other than Suspended.
 */
package com.softwareag.synenia.policy.api;

import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Classification;

public class Policy {
	private static final String LIFECYCLE_STATE = "uddi:054b1e91-0160-11dd-a6f1-98ffe58bead2";
	private static final String SUSPENDED = "uddi:d15e6b29-14f2-11dd-860f-a0f3f1ffa371";

	private final SyneNiaRegistryObject m_policyObject;

	Policy(SyneNiaRegistryObject policyObject) {
		m_policyObject = policyObject;
	}

	public boolean isActive() throws JAXRException {
		for (Object item : m_policyObject.getClassifications()) {
			Classification classification = (Classification) item;
			if (((SyneNiaRegistryObject) classification).isClassifiedWith(LIFECYCLE_STATE)) {
				return !SUSPENDED.equals(classification.getConcept().getKey().getId());
			}
		}
		return false;
	}

	public SyneNiaRegistryObject getJAXRObject() {
		return m_policyObject;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Policy && m_policyObject.equals(((Policy) other).m_policyObject);
	}

	@Override
	public int hashCode() {
		return m_policyObject.hashCode();
	}
}
