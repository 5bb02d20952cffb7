/*
 * Maps lowercase file extensions to the parser instances that plug-ins declare on the sourceparser
 * extension point. The map is filled once, when the single shared registry is created. Callers
 * look up a parser by extension in any letter case and get an absent Optional for an extension
 * nobody registered.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The tool class to manage all parsers.
 *
 */
public class ParserRegistry {
	public static final String EXTENSIONTYPE_EXTENSIONPOINT = "com.elnetec.xatester.xaunit.parsers.sourceparser";
	private static final String ATTR_PARSER = "parser";
	private static final String ATTR_EXTENSIONS = "fileextensions";

	/**
	 * Created eagerly, so the extension registry is read as soon as this class is initialised.
	 */
	private static ParserRegistry instance = new ParserRegistry();
	Map<String, IParser> map = new HashMap<>();

	public static ParserRegistry getInstance() {
		return instance;
	}

	private ParserRegistry() {
		register();
	}

	private void register() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(EXTENSIONTYPE_EXTENSIONPOINT);
		// Without the extension point the map stays empty and every lookup returns absent.
		if (point == null) {
			return;
		}
		IExtension[] extensions = point.getExtensions();
		for (IExtension iExtension : extensions) {
			IConfigurationElement[] configs = iExtension.getConfigurationElements();
			for (IConfigurationElement iConfigurationElement : configs) {
				try {
					IParser provider = (IParser) iConfigurationElement.createExecutableExtension(ATTR_PARSER);
					String fileexts = iConfigurationElement.getAttribute(ATTR_EXTENSIONS);
					// Each comma-separated entry is lowercased as it stands, and an extension
					// named again by a later plug-in replaces the earlier parser.
					for (String ext : StringUtils.split(fileexts, ",")) {
						map.put(ext.toLowerCase(), provider);
					}
					// Only the first configuration element that loads is used for each extension;
					// one that throws falls through to the next.
					break;
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Set<String> getFileExtensions() {
		return map.keySet(); 
	}

	public Optional<IParser> getParser(String ext) {		
		return Optional.fromNullable(map.get(ext.toLowerCase()));
	}
}
