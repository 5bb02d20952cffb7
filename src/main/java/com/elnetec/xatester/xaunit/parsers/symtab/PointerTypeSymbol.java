package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * The PointerTypeSymbol represents a pointer element.
 * 
 * Languages
 *   COBOL - 01 B POINTER.
 *   PL/I - DECLARE A POINTER; DECLARE B(4) POINTER; DECLARE C POINTER ALIGNED;
 */

public class PointerTypeSymbol extends BuiltinTypeSymbol {
  
  public PointerTypeSymbol(SourceLine sourceLine) {
    
    this(null, sourceLine);
  }
  
  public PointerTypeSymbol(DimensionBounds dimensionBounds, SourceLine sourceLine) {
  
    // The length 9 is passed as it stands, while the storage size is fixed by getBytes.
    super("pointer", null, 9, dimensionBounds, sourceLine);
  }
  @Override
  public int getAlignment() {
    // A pointer is 4-byte aligned only when ALIGNED is set to true; null or false gives 0.
    return (this.isAligned()!=null && this.isAligned()) ? 4 : 0;
  }

  public int getBytes() {
    return 4;
  }
  
  /**
   * Clones this symbol
   * 
   * @return clonedSymbol - the clone
   */
  public PointerTypeSymbol clone() {
    
    PointerTypeSymbol clonedSymbol = new PointerTypeSymbol(this.getDimensionBounds(), this.getSourceLine());
    clonedSymbol.setAligned(this.isAligned());
   
    return clonedSymbol;
  }

  /**
   * Maps this pointer to a pointer MDataType referencing the based-by variable, if any.
   * 
   * @return the MDataType
   */
  public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {

    parserStatus.addWarning("Pointer field found.", ParserStatus.POINTER_FOUND, this.getSourceLine());
    
    // The name of the based-by variable links the pointer to the data it addresses; it is null
    // when there is none.
    String varName = (basedBy==null) ? null : basedBy.getName();
    
    return MDataFactory.createTypePointer(this.getBytes(), this.getLength(), this.getAlignment(), 
        varName);
  }
}
