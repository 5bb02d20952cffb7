/*
 * Hex data type whose length equals its byte count, built unaligned and placed on a byte boundary.
 */
package com.elnetec.xatester.xaunit.data;

public class MHexDataType extends MDataType {

	public MHexDataType(int bytes) {
		super(bytes, bytes, 0);
	}
	
	@Override
	public Type getType() {
		return MDataType.Type.Hex;
	}

	@Override
	public AlignmentRequirement getAlignValues(String variableLengthType, String nativeType) {
		return AlignmentRequirement.BYTE;
	}

	@Override
	public boolean equals(Object obj) {
		 if (this == obj)
			  return true;
			 if (obj == null)
			  return false;
			 if (!(obj instanceof MHexDataType))
			  return false;
			 MHexDataType that = (MHexDataType) obj;
			 if (this.getLength() != that.getLength())
				 return false;
			 if (this.getAlign() != that.getAlign())
				 return false;
			 return true;
	}

	/**
	 * Uses only length, which equal objects always share, so it stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		int res = 241;
	res = 31 * res + getLength();
	return res;
	}
}
