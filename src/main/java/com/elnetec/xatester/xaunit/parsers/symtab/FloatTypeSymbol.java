package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * The FloatTypelSymbol represents a float number.
 * <br>
 * PL/I - 
 * EXAMPLE
 *    NUMBERS32    FLOAT DEC(6);   declares one element
 *    REAL_DOUBLE(100)    FLOAT DEC(70,30);   declares element array
 *    DOUBLE_COMPLEX(100,5)    FLOAT DEC(12) COMPLEX;
 */
public class FloatTypeSymbol extends NumericTypeSymbol {
	
  public FloatTypeSymbol(int length, DimensionBounds dimensionBounds, SourceLine sourceLine) {
    // Floats carry no decimals and are always signed; length here is the storage size in bytes.
    super("float", length, 0, dimensionBounds, true, sourceLine);
  }
	
	@Override
	public int getBytes() {
	  return getLength();
	}

	@Override
	public int getAlignment() {
		// An alignment of 0 means unaligned, and a null aligned flag counts as unaligned too.
		if (isAligned()!=null && isAligned().booleanValue() == true) {
			// Alignment is the field size up to 8; for example 4 bytes gives 4 and 16 bytes gives
			// 8.
			if (getBytes() >= 8) {
				return 8;
			}
			return getBytes();
		}
		return 0;
	}

	/**
   * Clones this symbol
   * 
   * @return clonedSymbol - the clone
   */
  public FloatTypeSymbol clone() {
    
    // The clone shares the same DimensionBounds object instead of copying it.
    FloatTypeSymbol clonedSymbol = new FloatTypeSymbol(this.getLength(), this.getDimensionBounds(), this.getSourceLine());
    clonedSymbol.setAligned(this.isAligned());
    clonedSymbol.setComplex(this.isComplex());
    
    return clonedSymbol;
  }
  /**
   * Maps this float to a binary MDataType.
   * 
   * @return the MDataType
   */
  public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {

    // Complex values are still mapped, but only as a single real binary value, so a warning is
    // raised.
    if (this.isComplex()) {
      parserStatus
          .addWarning("Complex field found. Type: " + this.getClass().getSimpleName(),
              ParserStatus.NOT_IMPLEMENTED, this.getSourceLine());
    }

    // Determine FloatingPoint data type 
    int precision = 10;
    // Precision is picked from the storage size: up to 4 bytes gives 10, 5 to 8 gives 19, and more
    // than 8 gives 37.
    if (getBytes() > 8) {
      precision = 37;
    } else if (getBytes() > 4) {
      precision = 19;
    }

    return MDataFactory.createTypeBinary(this.getBytes(), precision, this.isSigned(),
        -1, this.getAlignment());
  }
}
