package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * Defines an interface for those symbols that define expressions, i.e. return a string value.
 * 
 */
public interface Expression {
	/**
	 * Found in symbol
	 */
	public SourceLine getSourceLine();

	/**
	 * resolve binds names used in the expression; evaluate returns its value as text, such as
	 * "10".
	 */
	public void resolve(ParserStatus parserStatus);
	public String evaluate(ParserStatus parserStatus);
	
	public Scope getEnclosingScope();

	/**
	 * Must be set before resolve so that names can be looked up from the right scope.
	 */
	public void setEnclosingScope(Scope scope);
}
