/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle):
 * a listener that the registry runs when it saves an object.
 */
package com.synenia.jaxr.infomodel;

import javax.xml.registry.JAXRException;

public interface SyneNiaRegistryObjectListener {

	void execute(SyneNiaRegistryObject registryObject) throws JAXRException;
}
