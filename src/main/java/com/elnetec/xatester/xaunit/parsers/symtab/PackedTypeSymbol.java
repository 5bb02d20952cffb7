package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * The PackedTypelSymbol represents a packed decimal element.
 * 
 * <br>
 * 
 * PL/I - DECLARE B DECIMAL(4) PIC '9999', C DECIMAL(4) PIC '99V99';
 * 
 * COBOL - 03 PIC S9(5) COMP-3.
 */

public class PackedTypeSymbol extends NumericTypeSymbol {

  // Defaults to signed
  public PackedTypeSymbol(int length, int decimals, DimensionBounds dimensionBounds, SourceLine sourceLine) {
    
    // Packed decimal is signed unless the caller states otherwise.
    this(length, decimals, dimensionBounds, true, sourceLine);
  }
  
  public PackedTypeSymbol(int length, int decimals, DimensionBounds dimensionBounds, boolean signed, SourceLine sourceLine) {
  
    super("packed", length, decimals, dimensionBounds, signed, sourceLine);
  }
  
  public int getBytes() {
    // This is digits/2+1 bytes, for one nibble per digit plus a sign nibble; for example S9(5)
    // gives 3 bytes and 4 digits also gives 3.
    return (getLength()/2) + 1;
  }
  
  /**
   * Clones this symbol
   * 
   * @return clonedSymbol - the clone
   */
  public PackedTypeSymbol clone() {
    
    PackedTypeSymbol clonedSymbol = new PackedTypeSymbol(this.getLength(), this.getDecimals(), this.getDimensionBounds(), this.isSigned(),
        this.getSourceLine());
    clonedSymbol.setAligned(this.isAligned());
    clonedSymbol.setComplex(this.isComplex());
    
    return clonedSymbol;
  }
  
  /**
   * Maps this packed decimal to a packed MDataType.
   * 
   * @return the MDataType
   */
  public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {
    
    if (this.isComplex()) {
      parserStatus
          .addWarning("Complex field found. Type: " + this.getClass().getSimpleName(),
              ParserStatus.NOT_IMPLEMENTED, this.getSourceLine());
    }

    // The integer digit count is the total length minus the decimals; for example 99V99 gives
    // 4-2=2.
    return MDataFactory.createTypePacked(this.getBytes(), 
                                         this.getLength() - this.getDecimals(), 
                                         this.isSigned(),
                                         this.getDecimals(), 
                                         this.getAlignment());
  }
}
