// Stand-in for the Eclipse application launcher: starts the CLI application (FunctionalTestCLI) with
// the command-line arguments handed over as "application.args" of its IApplicationContext.
package org.eclipse.equinox.launcher;

import com.elnetec.xatester.cli.FunctionalTestCLI;

import java.util.Collections;
import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;

public class Main implements IApplicationContext {

	private final Map<String, Object> arguments;

	private Main(String[] args) {
		arguments = Collections.singletonMap(APPLICATION_ARGS, args);
	}

	/**
	 * Runs the CLI application directly in this JVM, unlike the Equinox launcher, which first
	 * boots an OSGi framework and its bundles.
	 */
	public static void main(String[] args) throws Exception {
		new FunctionalTestCLI().start(new Main(args));
	}

	@Override
	public Map getArguments() {
		return arguments;
	}

	@Override
	public void applicationRunning() {
	}

	@Override
	public String getBrandingApplication() {
		return null;
	}

	@Override
	public String getBrandingName() {
		return null;
	}

	@Override
	public String getBrandingDescription() {
		return null;
	}

	@Override
	public String getBrandingId() {
		return null;
	}

	@Override
	public String getBrandingProperty(String key) {
		return null;
	}

	@Override
	public Bundle getBrandingBundle() {
		return null;
	}

	@Override
	public void setResult(Object result, IApplication application) {
	}
}
