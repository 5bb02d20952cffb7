package com.elnetec.xatester.xaunit.data;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

public class MCharacterDataType extends MDataType {
	private final Optional<String> codepage;
	
	public MCharacterDataType(int bytes, int length, int aligned, Optional<String> codepage) {
		super(bytes, length, aligned);
		this.codepage = codepage;
	}

	public Optional<String> getCodepage() {
		return codepage;
	}
	
	@Override
	public Type getType() {
		return Type.Character;
	}

	@Override
	public AlignmentRequirement getAlignValues(String representation, String reqBigBoundary) {
		// Character data is byte aligned unless alignment is on and the representation is "2" or
		// "4".
		if (getAlign() > 0) {
			//Special check for the Not boundary case
			if (representation != null && !representation.isEmpty()) {
				if (representation.equals("1")) {
					return AlignmentRequirement.BYTE;
				} else if (representation.equals("2")) {
					return AlignmentRequirement.HALFWORD;
				} else if (representation.equals("4")) {
					return AlignmentRequirement.FULLWORD;
				} else {
					return AlignmentRequirement.BYTE; //Usually there is no alignment on other values
				}
			} else {
				return AlignmentRequirement.BYTE; //Usually there is no alignment on CHARACTER datatypes
			}
		} else {
			return AlignmentRequirement.BYTE;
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
		if (!(obj instanceof MCharacterDataType)) {
			return false;
		}
		
		MCharacterDataType that = (MCharacterDataType) obj;
		
		
		// The codepage is compared by presence and value, so two types with
		// different codepages are not equal.
		if (!this.getCodepage().equals(that.getCodepage())) {
			return false;
		}
		
		if (this.getLength() != that.getLength()) {
			return false;
		}
		
		if (this.getBytes() != that.getBytes()) {
			return false;
		}
		
		if (this.getAlign() != that.getAlign()) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Alignment is left out, which is allowed because equal objects still hash equally.
		int res = 181;
            // accumulate length
            res = 31 * res + getLength();
            // accumulate bytes
            res = 31 * res + getBytes();
            if (codepage.isPresent()) {
            	// Including the codepage value is consistent with equals, which compares the
            	// codepage value.
            	res = 31 * res + codepage.get().hashCode();
            }
            return res;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("type",getType()).add("length",getLength()).
				add("bytes", getBytes()).add("align",getAlign()).add("codepage", getCodepage().isPresent()? getCodepage().get() : "").toString();
	}

}
