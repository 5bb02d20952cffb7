/*
 * Shared XML namespaces for the parsers and serializers, the default one unprefixed and the data
 * one bound to the prefix "data", plus the ${ and } delimiters that mark variables.
 */
package com.elnetec.xatester.xaunit.parsers;

import org.jdom2.Namespace;

public class ParserContants {

	// Namespaces
	public static final String DEFAULT_NAMESPACE_URI = "http://www.xact.dk/xatester/v/1";
	public static final String DATA_NAMESPACE_URI = "http://www.xact.dk/xatester/data/v/1";
	public static final Namespace DEFAULT_NAMESPACE = Namespace.getNamespace(DEFAULT_NAMESPACE_URI);

	public static final Namespace DATA_NAMESPACE = Namespace.getNamespace("data", DATA_NAMESPACE_URI);

	public static final String VARIABLE_START = "${";
	public static final String VARIABLE_END = "}";

	private ParserContants() {
	}
}
