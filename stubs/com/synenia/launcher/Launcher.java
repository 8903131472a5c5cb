/*
 * Stand-in for the SyneNia registry host (not part of this bundle): boots Apache Felix with the host's packages
 * exported by the system bundle, installs and starts the LCM bundle, takes its LCMFactory service and opens a
 * connection as admin to the in-memory registry of the setting lcm.registry.url.
 */
package com.synenia.launcher;

import com.synenia.jaxr.SyneNiaConnectionFactory;
import com.synenia.jaxr.SyneNiaRegistryService;
import com.synenia.lcmapi.LCMAdminManager;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMFactory;
import com.synenia.lcmapi.LCMRegistryService;
import com.synenia.lcmapi.LCMRuntimeManager;
import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCState;
import com.synenia.lcmapi.LCStateChangeStatus;

import java.io.File;
import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryEntry;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class Launcher {
	/** The host's packages that the system bundle exports to the LCM bundle. */
	static final String HOST_PACKAGES = String.join(",", "javax.xml.registry;version=1.0.8", "javax.xml.registry.infomodel;version=1.0.8",
			"org.apache.log4j;version=1.2.27", "com.synenia.lcmapi;version=1.0.0", "com.synenia.jaxr", "com.synenia.jaxr.infomodel",
			"com.synenia.jaxr.type", "com.synenia.jaxr.exceptions", "com.synenia.registry.versionmanagementservices",
			"com.softwareag.synenia.policy", "com.softwareag.synenia.policy.api", "com.synenia.policy", "com.synenia.util",
			"com.synenia.resourceaccess.factory", "com.synenia.resourceaccess.managers", "com.synenia.resourceaccess.resources",
			"com.softwareag.util.messages", "com.softwareag.synenia.commons.util");

	public static void main(String[] args) throws Exception {
		Framework framework = startFramework(new File(System.getProperty("lcm.bundle.jar")), new File("target/felix-cache"));
		try {
			Bundle bundle = framework.getBundleContext().getBundles()[1];
			System.out.println("Bundle " + bundle.getSymbolicName() + " " + bundle.getVersion() + " started in Felix");
			LCMFactory factory = getLCMFactory(framework.getBundleContext());
			Connection connection = openConnection(System.getProperty("lcm.registry.url"), "admin", true);
			LCMRegistryService lcmRegistryService = factory.createLCMRegistryService(connection);
			System.out.println("LCM registry service ready: " + lcmRegistryService.getClass().getName() + " for "
					+ System.getProperty("lcm.registry.url"));
			runScenario(lcmRegistryService, connection);
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/** Defines a lifecycle model for services and moves a service through it, as the registry's UI would. */
	static void runScenario(LCMRegistryService lcmRegistryService, Connection connection) throws Exception {
		LCMAdminManager admin = lcmRegistryService.getLCMAdminManager();
		LCMRuntimeManager runtime = lcmRegistryService.getLCMRuntimeManager();
		BusinessQueryManager bqm = connection.getRegistryService().getBusinessQueryManager();
		BusinessLifeCycleManager blcm = connection.getRegistryService().getBusinessLifeCycleManager();
		Concept serviceType = bqm.findConceptByPath("/uddi:474e1904-69ad-9a6b-11c2-fc8e41c64350/{http://namespaces.SyneNia.com/Schema}Service");

		LCModel model = admin.createLCModel();
		model.setDisplayName(blcm.createInternationalString("Service Lifecycle"));
		Map<String, LCState> states = new LinkedHashMap<String, LCState>();
		for (String name : new String[] { "Draft", "Review", "Approved" }) {
			LCState state = admin.createLCState();
			state.setName(name);
			states.put(name, state);
		}
		model.addStates(states.values());
		states.get("Draft").addNextStates(Collections.singletonList(states.get("Review")));
		states.get("Review").addNextStates(Arrays.asList(states.get("Approved"), states.get("Draft")));
		model.setInitialState(states.get("Draft"));
		model.setOrganization(((SyneNiaRegistryService) connection.getRegistryService()).getCaller().getOrganization(), false);
		model.addEnabledTypes(Collections.singletonList(serviceType));
		admin.saveLCModel(model);
		System.out.println("Saved lifecycle model " + model.getDisplayName().getValue() + ": " + states.keySet() + ", active: "
				+ model.isActive());

		RegistryEntry service = (RegistryEntry) blcm.createObject("RegistryEntry");
		service.setName(blcm.createInternationalString("Order Service"));
		service.addClassification(blcm.createClassification(serviceType));
		blcm.saveObjects(Collections.singletonList(service));
		LCModel serviceModel = runtime.findLCModel(service);
		runtime.setInitialLCState(Collections.singletonList(service), serviceModel.getInitialState());
		System.out.println("Order Service is in state " + runtime.getLCState(service).getName());
		for (String target : new String[] { "Review", "Approved" }) {
			LCStateChangeStatus status = runtime.setLCState(service, states.get(target));
			System.out.println("Move to " + target + ": " + status + ", Order Service is in state " + runtime.getLCState(service).getName());
		}
		try {
			runtime.setLCState(service, states.get("Draft"));
		} catch (LCMException e) {
			System.out.println("Move to Draft refused: " + e.getCause().getMessage());
		}
	}

	/** Boots Felix with the host's packages, installs and starts the bundle. */
	public static Framework startFramework(File bundleJar, File storage) throws Exception {
		Map<String, String> configuration = new HashMap<String, String>();
		configuration.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
		configuration.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(configuration);
		framework.start();
		framework.getBundleContext().installBundle(bundleJar.toURI().toString()).start();
		return framework;
	}

	public static LCMFactory getLCMFactory(BundleContext context) {
		ServiceReference<LCMFactory> reference = context.getServiceReference(LCMFactory.class);
		return context.getService(reference);
	}

	/** Opens a connection the JAXR way, as the user; the full edition runs policies. */
	public static Connection openConnection(String queryManagerURL, String user, boolean activeSoaEdition) throws JAXRException {
		System.setProperty("javax.xml.registry.ConnectionFactoryClass", SyneNiaConnectionFactory.class.getName());
		ConnectionFactory connectionFactory = ConnectionFactory.newInstance();
		Properties properties = new Properties();
		properties.setProperty("javax.xml.registry.queryManagerURL", queryManagerURL);
		properties.setProperty("com.synenia.jaxr.activeSoaEdition", String.valueOf(activeSoaEdition));
		connectionFactory.setProperties(properties);
		Connection connection = connectionFactory.createConnection();
		connection.setCredentials(Collections.singleton(new PasswordAuthentication(user, user.toCharArray())));
		return connection;
	}
}
