/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle): parameters handed to the
 * policies of a request.
 */
package com.softwareag.synenia.policy.api;

public class PolicyContextParameters {
	private boolean m_canSkipRemoveStateValidation = false;

	public void setCanSkipRemoveStateValidation(boolean canSkipRemoveStateValidation) {
		m_canSkipRemoveStateValidation = canSkipRemoveStateValidation;
	}
}
