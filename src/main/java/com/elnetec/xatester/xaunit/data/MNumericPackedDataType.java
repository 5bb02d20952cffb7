/*
 * Packed numeric type whose alignment depends on its storage size when alignment is requested.
 */
package com.elnetec.xatester.xaunit.data;

public class MNumericPackedDataType extends MNumericDataType
{

    public MNumericPackedDataType(int bytes, int length, boolean signed, int decimals, int align)
    {
        super(bytes, length, signed, decimals, align);
    }

    public Type getType()
    {
        return Type.NumericPacked;
    }

    public AlignmentRequirement getAlignValues(String variableLengthType, String nativeType) {
        // With a positive align, a nativeType containing "dec fixed" stays byte aligned. Otherwise
        // 2, 4 and 8 bytes map to halfword, fullword and doubleword, so align 1 with 4 bytes gives
        // FULLWORD, and any other size falls back to BYTE. nativeType must be non-null on this
        // branch.
        if(getAlign() > 0) {
            if(nativeType.contains("dec fixed")) {
                return AlignmentRequirement.BYTE;
            }
            if(getBytes() == 2) {
                return AlignmentRequirement.HALFWORD;
            } else if (getBytes() == 4) {
                return AlignmentRequirement.FULLWORD;
            } else if(getBytes() == 8) {
                return AlignmentRequirement.DOUBLEWORD;
            }
            return AlignmentRequirement.BYTE;
        } else {
            return AlignmentRequirement.BYTE;
        }
    }
}
