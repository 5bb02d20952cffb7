/*
 * Bit data type whose alignment depends on whether it is aligned and on the representation string,
 * and whose equality compares bytes, length and align.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Objects;

public class MBitDataType extends MDataType {
	
	public MBitDataType(int bytes, int length, int align) {
		super(bytes, length, align);
	}

	@Override
	public Type getType() {
		return Type.Bit;
	}

	/**
	 * When aligned, representation "2" gives HALFWORD, "4" gives FULLWORD, and any other or
	 * missing value gives BYTE. When not aligned, only a null or empty representation gives BIT;
	 * otherwise BYTE.
	 */
	@Override
	public AlignmentRequirement getAlignValues(String representation, String reqBigBoundary) {
		if (getAlign()>0) {
			//Special check for the Not boundary case
			if (representation != null && !representation.isEmpty()) {
				if (representation.equals("1")) {
					return AlignmentRequirement.BYTE;
				} else if (representation.equals("2")) {
					return AlignmentRequirement.HALFWORD;
				} else if (representation.equals("4")) {
					return AlignmentRequirement.FULLWORD;
				} else {
					return AlignmentRequirement.BYTE;
				}
			} else {
				return AlignmentRequirement.BYTE;
			}
		}
		if (representation != null && !representation.isEmpty()) {
			return AlignmentRequirement.BYTE;
		} else {
			return AlignmentRequirement.BIT;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MBitDataType)) {
			return false;
		}
		MBitDataType that = (MBitDataType) obj;
		if (that.getLength() != this.getLength() || that.getBytes() != this.getBytes()) {
			return false;
		}
		if (that.getAlign() != this.getAlign()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Every instance returns the same constant, which keeps it consistent with equals because
	 * equal objects share it.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(155553421);
	}

}
