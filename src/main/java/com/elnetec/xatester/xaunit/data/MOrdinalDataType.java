/*
 * Ordinal numeric type that rejects byte sizes other than 0, 1, 2, 4, 8 and 16 and caps the digit
 * length for the smaller sizes.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Preconditions;

public class MOrdinalDataType extends MNumericDataType
{

    public MOrdinalDataType(int bytes, int length, boolean signed, int decimals, int align)
    {
        super(bytes, length, signed, decimals, align);
        // These checks run after the parent constructor and throw IllegalArgumentException. Sizes
        // 0 and 16 carry no length cap, while 2 bytes with length 6 fails the 2-byte check.
        Preconditions.checkArgument(bytes == 0 || bytes == 1 || bytes == 2 || bytes == 4 || bytes == 8 || bytes == 16,
                "Number of bytes for Ordinal Data type can only be 0,1,2,4,8 or 16. It was " + bytes);
        Preconditions.checkArgument(bytes != 1 || length <= 3, "Length cannot be larger than 3 when number of bytes is 1");
        Preconditions.checkArgument(bytes != 2 || length <= 5, "Length cannot be larger than 5 when number of bytes is 2");
        Preconditions.checkArgument(bytes != 4 || length <= 10, "Length cannot be larger than 10 when number of bytes is 4");
        Preconditions.checkArgument(bytes != 8 || length <= 20, "Length cannot be larger than 20 when number of bytes is 8");
    }

    public Type getType()
    {
        return Type.Ordinal;
    }
}
