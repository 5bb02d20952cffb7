package com.elnetec.xatester.cli.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.elnetec.xatester.xaunit.util.UtilityMethods;

/**
 * Records the bundle context so getVersion can tell running under OSGi from running as a plain
 * jar.
 */
public class Activator implements BundleActivator {

	private static BundleContext context;

	@Override
	public void start(BundleContext bundleContext) {
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) {
		context = null;
	}

	/**
	 * The bundle's version; outside OSGi the Bundle-Version of the jar's manifest, or null when
	 * there is none.
	 */
	public static String getVersion() {
		// Non-null only between start and stop.
		if (context != null) {
			return context.getBundle().getVersion().toString();
		}
		try {
			return UtilityMethods.getClassVersion(Activator.class);
		} catch (Exception e) {
			return null;
		}
	}
}
