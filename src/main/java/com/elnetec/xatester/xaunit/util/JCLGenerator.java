/*
 * Builds JCL text from a skeleton. Load libraries replace the ${loadlibraries} placeholder,
 * carriage returns are stripped, and a property map is substituted through VariableSubstitution,
 * with the map logged at VERBOSE_E.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JCLGenerator {

	public static String generateLoadLibrariesStepLibs(String skeleton, List<String> loadlibraries) {
		final StringBuilder b = new StringBuilder();
		for (String loadlib : loadlibraries) {
			// The first library is inserted bare at the placeholder; each later one becomes a full
			// DD line.
			if (b.toString().isEmpty())
				b.append(loadlib);
			else
				b.append("//        DD DISP=SHR,DSN=").append(loadlib);
			// indexOf finds the first occurrence, so a last entry that duplicates an earlier one
			// also gets a trailing newline.
			if (loadlibraries.indexOf(loadlib) < loadlibraries.size() - 1)
				b.append("\n");
		}
		return skeleton.replace("${loadlibraries}", b.toString());
	}

	public static String clean(String skeleton) {
		return StringUtils.remove(skeleton, '\r');
	}

	public static String generateJCL(String skeleton, Map<String, String> properties, ILogger logger) {

		// With no properties the skeleton is returned unsubstituted and nothing is logged.
		if (properties == null) {
			return skeleton;
		}

		if (logger.isLogging(Severity.VERBOSE_E)) {
			StringBuilder b = new StringBuilder("Replacing following properties in skeleton:\n");
			for (String key : properties.keySet()) {
				b.append(StringUtils.rightPad("  key:" + key, 25)).append(" value:" + properties.get(key)).append("\n");
			}
			logger.log(JCLGenerator.class.getSimpleName(), Severity.VERBOSE_E, b.toString());

		}

		return VariableSubstitution.substituteVariables(skeleton, properties);
	}

}
