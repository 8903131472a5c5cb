/*
 * Publishes a new LCMFactoryImpl under the LCMFactory interface name when the bundle starts; stop
 * does nothing, since the framework unregisters a stopping bundle's services.
 */
package com.synenia.lcm;

import com.synenia.lcmapi.LCMFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext ctxt) throws Exception {
		ctxt.registerService(LCMFactory.class.getName(), new LCMFactoryImpl(), null);
	}

	public void stop(BundleContext ctxt) throws Exception {
	
	}

}
