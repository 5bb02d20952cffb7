package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * Zoned decimal, one byte per digit, so the byte size equals the length.
 */
public class ZonedTypeSymbol extends NumericTypeSymbol {
    /**
     * Constructor. Defaults to signed.
     * @param length length of item in bytes
     * @param decimals number of decimal places
     * @param dimensionBounds dimension bounds (may be <code>null</code>)
     * @param sourceLine line or reference to primitive variable
     */
    public ZonedTypeSymbol(int length, int decimals, DimensionBounds dimensionBounds, SourceLine sourceLine) {
        this(length, decimals, dimensionBounds, true, sourceLine);
    }

    /**
     * Constructor.
     * @param length length of item in bytes
     * @param decimals number of decimal places
     * @param dimensionBounds dimension bounds (may be <code>null</code>)
     * @param isSigned <code>true</code> if negative numbers allowed
     * @param sourceLine line or reference to primitive variable
     */
    public ZonedTypeSymbol(int length, int decimals, DimensionBounds dimensionBounds, boolean isSigned,
            SourceLine sourceLine) {
        this("zoned", length, decimals, dimensionBounds, isSigned, sourceLine);
    }

    protected ZonedTypeSymbol(String typeName, int length, int decimals, DimensionBounds dimensionBounds,
            boolean isSigned, SourceLine sourceLine) {
        super(typeName, length, decimals, dimensionBounds, isSigned, sourceLine);
    }

    @Override
    public int getBytes() {
        return getLength();
    }

    @Override
    public ZonedTypeSymbol clone() {
        // The copy shares the same dimension bounds object and keeps the alignment and complex
        // flags.
        ZonedTypeSymbol clonedSymbol = new ZonedTypeSymbol(getLength(), getDecimals(), getDimensionBounds(),
                isSigned(), getSourceLine());
        clonedSymbol.setAligned(isAligned());
        clonedSymbol.setComplex(isComplex());

        return clonedSymbol;
    }

    @Override
    public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {
        // Complex zoned fields only produce a warning; they are still exported as a plain display
        // number.
        if (isComplex()) {
            parserStatus.addWarning(new StringBuilder("Complex field found. Type: ").append(getClass().getSimpleName())
                    .toString(), ParserStatus.NOT_IMPLEMENTED, getSourceLine());
        }
        // The integer digits are length minus decimals; for example length 7 with 2 decimals gives
        // 5 integer digits.
        return MDataFactory.createTypeDisplay(getBytes(), (getLength() - getDecimals()), isSigned(), getDecimals(),
                getAlignment());
    }

}
