/*
 * Numeric display type: a plain MNumericDataType with no sign separator and an UNKNOWN sign
 * position, reported as NumericDisplay.
 */
package com.elnetec.xatester.xaunit.data;

public class MNumericDisplayDataType extends MNumericDataType
{

    public MNumericDisplayDataType(int bytes, int length, boolean signed, int decimals, int align)
    {
        super(bytes, length, signed, decimals, align);
    }

    public Type getType()
    {
        return Type.NumericDisplay;
    }
}
