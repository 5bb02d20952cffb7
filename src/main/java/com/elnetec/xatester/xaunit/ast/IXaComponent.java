package com.elnetec.xatester.xaunit.ast;

/**
 * Base of every language element. The visitor for execution is chosen by the type id.
 */
public interface IXaComponent extends IASTNode {
  
  /**
   * Returns the ID for the language type. This ID is used to match this type up with a visitor 
   * for execution
   */
  public String getLangTypeId();

}
