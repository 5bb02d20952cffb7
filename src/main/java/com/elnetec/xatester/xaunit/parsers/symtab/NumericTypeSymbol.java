/*
 * Abstract base for numeric built-in types. It adds a decimal count and signedness, both fixed
 * when the object is built, and a complex flag that defaults to false and is set afterwards.
 * Subclasses supply these values through this constructor and compute their own byte sizes and
 * data types from them.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * The NumericTypeySymbol represents a numeric variable.
 *
 */

public abstract class NumericTypeSymbol extends BuiltinTypeSymbol {

  // Representation attributes
  private final int decimals;
  private final boolean isSigned;
  /**
   * This is the only mutable attribute; subclass clone methods copy it over with setComplex.
   */
  private boolean isComplex;
  
  public NumericTypeSymbol(String name, int length, int decimals, DimensionBounds dimensionBounds, boolean isSigned,
      SourceLine sourceLine) {
    super(name, null, length, dimensionBounds, sourceLine);
    
    this.decimals = decimals;
    this.isSigned = isSigned;
  }
  
  public int getDecimals() {
    return this.decimals;
  }
  
  public boolean isSigned() {
  	return this.isSigned;
  }
  
  public boolean isComplex() {
    return this.isComplex;
  }
  
  public void setComplex(boolean isComplex) {
    this.isComplex = isComplex;
  }
  
  /**
   * The output ends with the length, decimals and sign, for example "Len: 5 Dec: 2 Signed:
   * true)>".
   */
  public String toString() {
    return "<" + this.getTypeName() + "(" + this.getClass().getSimpleName() + " Len: " + getLength() 
           + " Dec: " + this.getDecimals() + " Signed: " + this.isSigned + ")>";
  }
}
