package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.parsers.symtab.SymbolTable;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The interface for getting Mdatacontainers and parse results(statuses) from source code.
 *
 */
public interface IParser {

	/**
	 * Parses each source file against the copybook folders and returns one result per parse,
	 * carrying components and any problems found.
	 */
	public List<ParseResult> parse(List<File> sources, List<File> copyBookFolders);

	public List<ParseResult> parseCopyBook(List<File> copyBooks, List<File> copyBookFolders);

	Map<File, SymbolTable> getSymbolTables();
}
