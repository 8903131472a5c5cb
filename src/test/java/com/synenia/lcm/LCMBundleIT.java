/*
 * Starts a framework with the built bundle, takes the factory that the bundle registers, and
 * compares service identity with connection identity.
 */
package com.synenia.lcm;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.synenia.launcher.Launcher;
import com.synenia.lcmapi.LCMFactory;
import com.synenia.lcmapi.LCMRegistryService;

import java.io.File;

import javax.xml.registry.Connection;

import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

/** The bundle starts in Felix and registers the factory; one service per connection. */
class LCMBundleIT {

	@Test
	void bundleRegistersFactoryGivingOneServicePerConnection() throws Exception {
		// The bundle jar path comes from the lcm.bundle.jar system property; the second file is
		// the framework's storage directory.
		Framework framework = Launcher.startFramework(new File(System.getProperty("lcm.bundle.jar")), new File("target/felix-it"));
		try {
			LCMFactory factory = Launcher.getLCMFactory(framework.getBundleContext());
			assertNotNull(factory);
			Connection connection = Launcher.openConnection("http://localhost:53307/it", "admin", true);
			LCMRegistryService service = factory.createLCMRegistryService(connection);
			assertNotNull(service.getLCMAdminManager());
			// Asking again with the same connection must give back the very same service object.
			assertSame(service, factory.createLCMRegistryService(connection));
			// A second connection to the same registry gets a service of its own.
			assertNotSame(service, factory.createLCMRegistryService(Launcher.openConnection("http://localhost:53307/it", "admin", true)));
		} finally {
			// Stopping in finally frees the framework even when an assertion fails; waitForStop
			// waits up to 10000 ms.
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
