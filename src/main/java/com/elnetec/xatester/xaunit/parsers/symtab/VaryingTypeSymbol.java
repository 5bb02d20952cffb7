package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public abstract class VaryingTypeSymbol extends BuiltinTypeSymbol {
    private final int varyingType;

    /**
     * Constructor
     * @param typeName type name
     * @param length length of item in bytes
     * @param varyingType varying type (1 and 2 use 2 length bytes, 4 uses 4 length bytes)
     * @param dimensionBounds dimension bounds (may be <code>null</code>)
     * @param sourceLine line of code
     */
    public VaryingTypeSymbol(String typeName, int length, int varyingType, DimensionBounds dimensionBounds,
            SourceLine sourceLine) {
        super(typeName, null, length, dimensionBounds, sourceLine);
        this.varyingType = varyingType;
    }

    public int getVaryingType() {
        return varyingType;
    }

    /**
     * Size of the length prefix: types 1 and 2 use 2 bytes, type 4 uses 4 bytes, and any other
     * value means no prefix.
     */
    public int getVaryingBytes() {
        int bytesUsed;

        switch (getVaryingType()) {
        case 1:
            bytesUsed = 2;
            break;
        case 2:
            bytesUsed = 2;
            break;
        case 4:
            bytesUsed = 4;
            break;
        default:
            bytesUsed = 0;
        }
        return bytesUsed;
    }
    @Override
    public int getAlignment() {
        // An aligned varying field aligns to the size of its length prefix, at least 2, when it has one,
        // otherwise to 1; an unaligned field gives 0.
        if ((isAligned() != null) && (isAligned())) {
            return (getVaryingBytes() > 0) ? Math.max(getVaryingBytes(), 2) : 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return new StringBuilder("<").append(getTypeName()).append("(").append(getClass().getSimpleName())
                .append(" Len: ").append(getLength()).append(" Varying type: ").append(getVaryingType())
                .append(" Varying bytes: ").append(getVaryingBytes()).append(")>").toString();
    }
}
