/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle): the outcome of running policies.
 */
package com.softwareag.synenia.policy;

import com.softwareag.synenia.policy.api.IPolicyStatus;

enum PolicyStatus implements IPolicyStatus {
	SUCCESS, IN_PROGRESS, FAILURE;

	public boolean isSuccess() {
		return this == SUCCESS;
	}

	public boolean isInProgress() {
		return this == IN_PROGRESS;
	}

	public boolean isFailure() {
		return this == FAILURE;
	}

	public String getName() {
		return name();
	}
}
