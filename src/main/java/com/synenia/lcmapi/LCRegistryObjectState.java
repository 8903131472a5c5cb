package com.synenia.lcmapi;

/**
 * The state a registry object is in, with the state change that may be pending for it.
 */
public interface LCRegistryObjectState extends LCState {

	/**
	 * This object itself is the current state; the pending state is kept apart from it.
	 */
	public LCState getPendingState() throws LCMException;

	public boolean isPendingStateChange() throws LCMException;
}
