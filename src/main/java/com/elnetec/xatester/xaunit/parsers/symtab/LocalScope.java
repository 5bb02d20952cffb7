package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * The LocalScope  is internal to another scope. A LocalScope 
 * has an enclosing scope.
 * 
 * Use of the LocalScope is where all structured code is encapsulated.
 */
public class LocalScope extends ScopedSymbol {

	/**
	 * The enclosing scope is not set here, so it has to be linked after construction.
	 */
	public LocalScope(String name, SourceLine sourceLine) {
		super(name, sourceLine);
	}
}
