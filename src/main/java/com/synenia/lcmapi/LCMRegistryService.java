package com.synenia.lcmapi;

/**
 * The LCM service of one registry connection: the entry to its admin and runtime managers.
 */
public interface LCMRegistryService {

	/**
	 * Both managers work over the connection this service was created for.
	 */
	public LCMAdminManager getLCMAdminManager() throws LCMException;

	public LCMRuntimeManager getLCMRuntimeManager() throws LCMException;
}
