package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;

import java.util.Collection;
import java.util.List;

/**
 * The Scope interface defines a new symbol scope. Scope is the area (directly and 
 * indirectly) accessible by a particular symbol. The top scope is known as the global
 * scope. 
 * 
 * Note: all scopes have hierarchical structure (containment) and a name.
 */

public interface Scope {

	/**
	 * Every scope has a name. Code excluded from a scope are not associated with a name. 
	 * 
	 * @return String the scope name.
	 */
	public String getScopeName();
	
	/**
	 * The enclosing scope is needed to track the scope nesting and to allow
	 * accessing inherited scopes.
	 * 
	 * @return Scope the enclosing scope.
	 */
	public Scope getEnclosingScope();
	
	
	/**
   * Find the file level scope.
   * Often simply called the global scope, it consists of those language elements defined outside of any function. These
   * language elements (such as variable identifiers and user-defined type names) can be accessed by any part of the program
   * wheather written in that file or not.
   *
	 * @return Scope the file scope.
	 */
	public Scope getFileScope();
	
	/**
	 * Define a symbol in the current scope.
	 * 
	 * @param symbol
   * @param parserStatus 
	 * @return boolean status flag
	 */
	public boolean define(Symbol symbol, ParserStatus parserStatus);
  
  /**
   * Defines an alias for a symbol that has already been defined in scope.
   * This allows for short-hand symbol reference. 
   * 
   * @param symbolName
   * @param aliasSymbol
   * 
   * @return boolean status flag - true if alias defined. 
   */
  public boolean defineAlias(String symbolName, Symbol aliasSymbol);

  /**
   * Defines a set of aliases to be used to qualify a variable.
   * This allows for aliases like VAR-NAME in Cobol. 
   * 
   * @param aliases the list of aliases in ordered leaf-node to compilation unit sequence
   * @param symbol the symbol 
   */
  public void defineQfyAliases(List<String> aliases, Symbol symbol);
  /**
   * This takes the same aliases as a single comma-separated string instead of a list.
   */
  public void defineQfyAliases(String csvAliases, Symbol symbol);

	/**
	 * Resolve symbol in the current scope.
	 * 
	 * @param name the symbol key.
	 * 
	 * @return Symbol the resolved symbol.
	 */
	public VariableSymbol resolveVariable(String name);

	/**
	 * Return the variable symbols associated to this scope.
	 * 
	 * @return the collection of variable symbols
	 */
	public Collection<VariableSymbol> getVariableCollection();
	
	/**
   * Resolve a symbol as a FileScope in the current scope.
   * 
   * @param name the symbol key.
   * 
   * @return Symbol the resolved symbol.
   */
  public FileScope resolveFileScope(String name);
  
  /**
   * Resolve a symbol as a LocalScope in the current scope.
   * 
   * @param text the symbol key.
   * 
   * @return Symbol the resolved symbol.
   */
  public LocalScope resolveLocalScope(String text);
  
  /**
   * Resolve a type in the current scope.
   * 
   * @param name the symbol key.
   * 
   * @return Symbol the resolved symbol.
   */
  public Type resolveType(String name);
  
  /**
   * Declared here so that every scope gives a readable text form for diagnostics.
   */
  public String toString();
}
