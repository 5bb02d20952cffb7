/*
 * Base description of a data item's type, holding its byte count, length and alignment flag, while
 * each subclass names its Type and chooses an AlignmentRequirement from the two string arguments.
 * The nested Type enum maps each kind to a one-letter serialized code and back.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.MoreObjects;

public abstract class MDataType {
	private final int length;
	private final int bytes;
	private final int align;
	/**
	 * Each constant carries an order, from 0 for BIT up to 4 for DOUBLEWORD, and the list of
	 * offsets it accepts; coarser requirements accept fewer offsets, for example FULLWORD only 0
	 * and 4.
	 */
	public enum AlignmentRequirement {
		BIT (0, 0d, 0.1d, 0.2d, 0.3d, 0.4d, 0.5d, 0.6d, 0.7d),
		BYTE (1, 0d, 1d, 2d, 3d, 4d, 5d, 6d, 7d),
		HALFWORD (2, 0d,2d,4d,6d),
		FULLWORD (3, 0d,4d),
		DOUBLEWORD (4, 0d);
		
		private Double[] alignValues;
		private int alignOrder;

		public Double[] getAlignValues() {
			return alignValues;
		}

		public int getAlignOrder() {
			return alignOrder;
		}

		AlignmentRequirement(int alignOrder, Double ... alignValues) {
			this.alignValues = alignValues;
			this.alignOrder = alignOrder;
		}
	}
	
	public enum Type {
		Character("C"),
		NumericBinary("B"),
		NumericPacked("P"),
		NumericDisplay("D"),
		NumericEdited("C"),
		Structure("S"),
		Pointer("A"),
		Hex("H"),
		Bit("Z"),
		Ordinal("B"),
		Unknown("U");
		Type(String serializedName) {
			this.serializedName = serializedName;
		}

		private String serializedName;

		public String getSerializedName() {
			return serializedName;
		}
		
		/**
		 * Matches either the constant name or its code, ignoring case, in declaration order, so
		 * shared codes resolve to the first constant: "C" gives Character, not NumericEdited, and
		 * "B" gives NumericBinary, not Ordinal. Null or unmatched text yields Unknown.
		 */
		public static Type fromString (String type) {
			for (Type dtype : Type.values()) {
				if (dtype.name().equalsIgnoreCase(type) || dtype.serializedName.equalsIgnoreCase(type))
					return dtype;
			}
			return Unknown;
		}
	}
	
	/**
	 * Note the argument order: bytes comes before length, unlike the field declarations.
	 */
	public MDataType(int bytes, int length, int align) {
		this.length = length;
		this.bytes = bytes;
		this.align = align;
	}
	
	public int getLength() {
		return length;
	}
	
	/**
	 * The number of bytes of the data type.
	 * @return
	 */
	public int getBytes() {
		return bytes;
	}

	/**
	 * 0 mean not aligned, a value larger than 0 means aligned.
	 * @return
	 */
	public int getAlign() {
		return align;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("type", getType()).add("length", length).add("bytes", bytes).add("align", align).toString();
	}

	public abstract  Type getType();
	
	public abstract AlignmentRequirement getAlignValues(String variableLengthType, String nativeType);
}
