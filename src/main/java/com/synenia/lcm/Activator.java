package com.synenia.lcm;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext ctxt) throws Exception {
	
	}

	public void stop(BundleContext ctxt) throws Exception {
	
	}

}
