/*
 * Stand-in: registers the in-memory ConfigTreeAdmin. The types come from the settings
 * configtree.memory (memory configurables) and configtree.plain (plain configurables), comma lists.
 * Stopping the bundle unregisters the service.
 */
package com.zalnoren.mbs.impl.services.configtree.memory;

import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	public void start(BundleContext bc) throws Exception {
		ConfigTreeAdmin admin = new MemoryConfigTreeAdmin(bc.getProperty("configtree.memory"), bc.getProperty("configtree.plain"));
		bc.registerService(ConfigTreeAdmin.class.getName(), admin, null);
	}

	public void stop(BundleContext bc) throws Exception {
	}
}
