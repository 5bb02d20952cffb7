/*
 * Describes a double-byte numeric-edited type. It inherits from the double-byte zoned type its two
 * bytes per digit and its encoding, and maps to an edited MDataType instead of a display one.
 * clone copies the alignment and complex flags.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public class DBNumericEditedTypeSymbol extends DBZonedTypeSymbol implements DoubleByteSymbol {

    public DBNumericEditedTypeSymbol(int length, int decimals, DimensionBounds dimensionBounds, boolean isSigned, MData.EncodingType encodingType, SourceLine sourceLine) {
        super("db-numeric-edited", length, decimals, dimensionBounds, isSigned, encodingType, sourceLine);
    }
    
    @Override
    public DBNumericEditedTypeSymbol clone() {
        DBNumericEditedTypeSymbol clone = new DBNumericEditedTypeSymbol(getLength(), getDecimals(), getDimensionBounds(), isSigned(), getEncodingType(), getSourceLine());
        
        clone.setAligned(isAligned());
        clone.setComplex(isComplex());
        
        return clone;
    }
    
    @Override
    public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {
        // A complex field only adds a warning, and the edited type is still built.
        if (isComplex())
            parserStatus.addWarning("Complex field found. Type: " + this.getClass().getSimpleName(), ParserStatus.NOT_IMPLEMENTED, getSourceLine());

        // Unlike the zoned parent, this passes only the total digit count and not a separate count
        // of integer digits.
        return MDataFactory.createTypeEdited(getLength(), isSigned(), getDecimals(), getAlignment());
    }

}
