/*
 * Describes a binary numeric type whose storage size depends on its digit count, and converts it
 * to the binary MDataType. The short constructor makes the type signed. clone copies the alignment
 * and complex flags along with the numeric settings.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public class BinaryTypeSymbol extends NumericTypeSymbol {

    public BinaryTypeSymbol(int length, int decimals, DimensionBounds dimensionBounds, SourceLine sourceLine) {
        this(length, decimals, dimensionBounds, true, sourceLine);
    }
    
    public BinaryTypeSymbol(int length, int decimals, DimensionBounds dimensionBounds, boolean isSigned, SourceLine sourceLine) {
        super("binary", length, decimals, dimensionBounds, isSigned, sourceLine);
    }

    /**
     * Picks the storage size from the number of digits: more than 9 digits gives 8 bytes, 5 to 9
     * gives 4, and 4 or fewer gives 2. For example, 7 digits give 4 bytes.
     */
    public int getBytes() {
        if (getLength() > 9)
            return 8;
        if (getLength() > 4)
            return 4;
        
        return 2;
    }
    
    public int getAlignment() {
        // When the aligned flag is set, the alignment equals the storage size, so an aligned
        // 7-digit field aligns on 4 bytes; when it is null or false the alignment is 0.
        return isAligned() != null && isAligned() ? getBytes() : 0;
    }
    
    @Override
    public BinaryTypeSymbol clone() {
        BinaryTypeSymbol clone = new BinaryTypeSymbol(getLength(), getDecimals(), getDimensionBounds(), isSigned(), getSourceLine());
        
        clone.setAligned(isAligned());
        clone.setComplex(isComplex());
        
        return clone;
    }
    
    public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {
        // A complex field adds only a warning, and the type is still built as if it were real.
        if (isComplex())
            parserStatus.addWarning("Complex field found. Type: " + this.getClass().getSimpleName(), ParserStatus.NOT_IMPLEMENTED, getSourceLine());
        
        // Integer digits are the digits left after the decimals, so 9 digits with 2 decimals pass
        // 7 integer digits and 4 bytes.
        int llength = getLength() - getDecimals();
        return MDataFactory.createTypeBinary(getBytes(), llength, isSigned(), getDecimals(), getAlignment());
    }
}
