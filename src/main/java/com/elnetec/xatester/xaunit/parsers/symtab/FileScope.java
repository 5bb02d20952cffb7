package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * The FileScope is the top-level scope of a compilation module. This is how all scope levels
 * of the external symbol table will be nicely tied together to make a complete map! 
 */

public class FileScope extends ScopedSymbol {

	/**
	 * A source line is kept here, unlike GlobalScope, which passes null because it belongs to no
	 * source file.
	 */
	public FileScope(String name, SourceLine sourceLine) {
		super(name, sourceLine);
	}
}
