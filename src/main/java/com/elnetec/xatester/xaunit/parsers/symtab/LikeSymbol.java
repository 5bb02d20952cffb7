package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * This UnResolvedTypeSymbol represents a symbol that has been modeled 
 * with a "like" reference to something else.
 * 
 * Languages
 *   PL/I - DECLARE B LIKE A .
 *   COBOL - 01 D LIKE A.
 */

public class LikeSymbol extends UnResolvedTypeSymbol {

  /**
   * Tells whether the LIKE target is a structure, which the clone keeps.
   */
  private boolean isStructure = false;
  
  public LikeSymbol(String name, int length, DimensionBounds dimensionBounds, boolean isStructure,
      SourceLine sourceLine) {
    super(name, length, dimensionBounds, sourceLine);
    this.isStructure = isStructure;
  }
  
  public boolean isStructure() {
    return this.isStructure;
  }
  
  /**
   * Clones this symbol
   * 
   * @return clonedSymbol - the clone
   */
  public UnResolvedTypeSymbol clone(String name) {
    
    // The clone takes the new name but keeps the dimension bounds object and source line of the
    // original.
    LikeSymbol clonedSymbol = new LikeSymbol(name, this.getLength(), this.getDimensionBounds(), this.isStructure(),
        this.getSourceLine());
    clonedSymbol.setAligned(this.isAligned());
   
    return clonedSymbol;
  }
}
