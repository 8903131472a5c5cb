/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle).
 */
package com.softwareag.synenia.policy.api;

public interface IPolicyStatus {

	boolean isSuccess();

	boolean isInProgress();

	boolean isFailure();

	String getName();
}
