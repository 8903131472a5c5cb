package com.synenia.lcmapi;

import javax.xml.registry.Connection;

/**
 * Gives the LCM registry service of a registry connection.
 */
public abstract class LCMFactory {

	/**
	 * The same connection gives the same service; another connection gives a different one.
	 */
	public abstract LCMRegistryService createLCMRegistryService(Connection connection) throws LCMException;
}
