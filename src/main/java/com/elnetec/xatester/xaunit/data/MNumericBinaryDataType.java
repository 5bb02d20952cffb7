/*
 * Binary numeric type limited to 1, 2, 4, 8 or 16 bytes, whose digit length is capped per size and
 * whose alignment follows from the byte count.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Preconditions;

public class MNumericBinaryDataType extends MNumericDataType {
	public MNumericBinaryDataType(int bytes, int length, boolean signed, int decimals, int align) {
		super(bytes, length, signed, decimals, align);
		Preconditions.checkArgument(bytes == 1 || bytes == 2 || bytes == 4 || bytes == 8 || bytes == 16, "Number of bytes for NumericBinary Data type can only be 1,2,4,8 or 16. It was " + bytes);
		// Digit caps per size: 3 for 1 byte, 5 for 2, 10 for 4 and 20 for 8; 16 bytes has no cap.
		Preconditions.checkArgument(!(bytes == 1) || length <= 3, "Length cannot be larger than 3 when number of bytes is 1");
		Preconditions.checkArgument(!(bytes == 2) || length <= 5, "Length cannot be larger than 5 when number of bytes is 2");
		Preconditions.checkArgument(!(bytes == 4) || length <= 10, "Length cannot be larger than 10 when number of bytes is 4");
		Preconditions.checkArgument(!(bytes == 8) || length <= 20, "Length cannot be larger than 20 when number of bytes is 8");;
	}

	@Override
	public Type getType() {
		return MDataType.Type.NumericBinary;
	}

	@Override
	public AlignmentRequirement getAlignValues(String variableLengthType, String nativeType) {
		// Both arguments are ignored. Aligned 2, 4 and 8 byte items need half, full and double
		// word boundaries; aligned 1 and 16 byte items, and every unaligned item, need only a byte
		// boundary.
		if (getAlign() > 0) {
			// If align is active we will decide which position to align at.
			if (getBytes() == 2)
				return MDataType.AlignmentRequirement.HALFWORD;
			else if (getBytes() == 4)
				return MDataType.AlignmentRequirement.FULLWORD;
			else if (getBytes() == 8)
				return MDataType.AlignmentRequirement.DOUBLEWORD;
			else
				return MDataType.AlignmentRequirement.BYTE;
		} else 
			return AlignmentRequirement.BYTE;
	}
}
