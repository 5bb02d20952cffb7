/*
 * Numeric edited type, the only numeric subclass here that passes the sign separator and sign
 * position through to its parent; it reports NumericEdited.
 */
package com.elnetec.xatester.xaunit.data;

public class MNumericEditedDataType extends MNumericDataType
{

    public MNumericEditedDataType(int bytes, int length, boolean signed, int decimals, int align, boolean signSeparator, String signPosition)
    {
        super(bytes, length, signed, decimals, align, signSeparator, signPosition);
    }

    public Type getType()
    {
        return Type.NumericEdited;
    }
}
