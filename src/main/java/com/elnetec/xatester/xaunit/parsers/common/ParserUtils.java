/*
 * Finds, or tests for, the nearest enclosing ANTLR rule context of an exact class.
 */
package com.elnetec.xatester.xaunit.parsers.common;

import org.antlr.v4.runtime.ParserRuleContext;

public class ParserUtils {
	
	public static ParserRuleContext getAncestor (ParserRuleContext ctx, Class<?> clazz) {
		if (ctx == null)
			return null;
		// The search starts at the parent, so ctx itself never matches, and subclasses of clazz
		// don't count either.
		ParserRuleContext result = ctx.getParent(); 
		while (result != null && result.getClass() != clazz) {
			result = result.getParent();
		}
		return result;	
	}

	public static boolean hasAncestor (ParserRuleContext ctx, Class<?> clazz) {
		if (getAncestor(ctx, clazz) != null)
			return true;
		return false;
	}	
}
