/*
 * Describes a double-byte zoned numeric type that uses two bytes per digit and keeps its encoding,
 * and converts it to a display MDataType. The protected constructor lets subclasses such as
 * DBNumericEditedTypeSymbol pass their own type name while reusing the size and encoding handling.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public class DBZonedTypeSymbol extends NumericTypeSymbol implements DoubleByteSymbol {

    final MData.EncodingType encodingType;
    
    public DBZonedTypeSymbol(int length, int decimals, DimensionBounds dimensionBounds, boolean isSigned, MData.EncodingType encodingType, SourceLine sourceLine) {
        this("db-zoned", length, decimals, dimensionBounds, isSigned, encodingType, sourceLine);
    }
    
    /**
     * Subclasses call this constructor to set their own name; the public constructor always uses
     * "db-zoned".
     */
    protected DBZonedTypeSymbol(String name, int length, int decimals, DimensionBounds dimensionBounds, boolean isSigned, MData.EncodingType encodingType, SourceLine sourceLine) {
        super(name, length, decimals, dimensionBounds, isSigned, sourceLine);
        this.encodingType = encodingType; 
    }

    @Override
    public int getBytes() {
        return getLength() * 2;
    }
    
    @Override
    public DBZonedTypeSymbol clone() {
        DBZonedTypeSymbol clone = new DBZonedTypeSymbol(getLength(), getDecimals(), getDimensionBounds(), isSigned(), getEncodingType(), getSourceLine());
        
        clone.setAligned(isAligned());
        clone.setComplex(isComplex());
        
        return clone;
    }
    
    @Override
    public MData.EncodingType getEncodingType() {
        return encodingType;
    }

    @Override
    public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {
        // A complex field is reported only as a warning, and the display type is still built
        // without the complex part.
        if (isComplex())
            parserStatus.addWarning("Complex field found. Type: " + this.getClass().getSimpleName(), ParserStatus.NOT_IMPLEMENTED, getSourceLine());
        
        // Passes isSigned for signed; integer digits are length less
        // decimals, so 6 with 2 decimals gives 4.
        return MDataFactory.createTypeDisplay(getLength(), getLength() - getDecimals(), isSigned(), getDecimals(), getAlignment());
    }

}
