package com.elnetec.xatester.xaunit.parsers.symtab;

/**
 * The GlobalScope is a the parent of all scopes. Symbols that are defined in
 * this scope are not associated with a compilation module or "source file".
 */

public class GlobalScope extends ScopedSymbol {

	/**
	 * Supports a single constructor.
	 */
	public GlobalScope() {
		// The global scope has no source line, so nothing may expect getSourceLine to be non-null
		// here.
		super("global_scope", null);
	}
}
