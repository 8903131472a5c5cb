/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle).
 */
package com.softwareag.synenia.policy.api;

import com.softwareag.synenia.policy.PolicyException;

import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

public interface IPolicyClient {

	IPolicyStatus executePreStateChange(RegistryObject registryObject, Concept oldState, Concept newState) throws PolicyException;

	IPolicyStatus executePostStateChange(RegistryObject registryObject, Concept oldState, Concept newState) throws PolicyException;

	void clearPolicyCache();
}
