package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * The NumericEditedTyped represents a numeric edited element. These are mapped to data type EDITED.
 * 
 * <br>
 * 
 * COBOL - 01 D PIC X(1). 01 E PIC 9(7) VALUE 1234567. 01 F PIC -(5). 01 G PIC $***,**9.99.
 */

public class NumericEditedTypeSymbol extends ZonedTypeSymbol {
 
  public NumericEditedTypeSymbol(int length, int decimals, DimensionBounds dimensionBounds,
      boolean isSigned, SourceLine sourceLine) {
    // This reuses the zoned storage of the parent, and length counts the edited picture positions.
    super("numeric_edited", length, decimals, dimensionBounds, isSigned, sourceLine);
  }

  /**
   * Clones this symbol
   * 
   * @return clonedSymbol - the clone
   */
  public NumericEditedTypeSymbol clone() {

    NumericEditedTypeSymbol clonedSymbol =
        new NumericEditedTypeSymbol(this.getLength(), this.getDecimals(), this.getDimensionBounds(),
            this.isSigned(), this.getSourceLine());
    clonedSymbol.setAligned(this.isAligned());
    clonedSymbol.setComplex(this.isComplex());

    return clonedSymbol;
  }

  /**
   * Maps a numeric edited to an MDataType. These map directly to the EDITED data type.
   * 
   * @return the MDataType
   */
  public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {

    if (this.isComplex()) {
      parserStatus
          .addWarning("Complex field found. Type: " + this.getClass().getSimpleName(),
              ParserStatus.NOT_IMPLEMENTED, this.getSourceLine());
    }

    // Edited fields map directly by length and decimals, with no byte count worked out here.
    return MDataFactory.createTypeEdited(this.getLength(), this.isSigned(), this.getDecimals(),
        this.getAlignment());
  }
}
