/*
 * Static helpers build MData nodes through MData.Builder and create the MDataType instances those
 * nodes carry. The data helpers pair a name with a type and optional count, encoding or varying
 * type, then call build(), which throws if the name is null or empty or the type is null. The type
 * helpers return the shared structure instance or construct a new numeric, pointer, hex, bit or
 * character type, checking the byte width for binary and ordinal types.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * MData factory for creating data objects.
 * 
 */
public class MDataFactory {

	/**
	 * Private so the class is only used through its static methods.
	 */
	private MDataFactory() {
		
	}
	
	/**
	 * Only the name is preset; a type must still be set or a child added before build() succeeds.
	 */
	public static MData.Builder createBuilder(String name) {
		return MData.createBuilder().setName(name);
	}
	
	public static MData.Builder createBuilder() {
		return MData.createBuilder();
	}
	
	/**
	 * A character field whose byte count equals its length, with no alignment and a count of 1.
	 */
	public static MData create(String name, int length) {
		return createCharacter(name, length, 0, 1);
	}

	public static MData createCharacter(String name, int length, int align) {
		return createCharacter(name, length, align, 1);
	}

	public static MData createCharacter(String name, int length, int align, int count) {
		return MData.createBuilder().setName(name).setType(
				createTypeCharacter(length, align)
				).setCount(count).build();
	}
	/**
	 * @param name name of the field
	 * @param length number of bits
	 * @param align the alignment
	 * @return
	 */
	public static MData createBit(String name, int length, int align) {
		// The byte count is the bit length rounded up to whole bytes, e.g. 11 bits gives (11+7)/8
		// = 2 bytes and 8 bits gives 1; the count stays at the builder default of 1.
		return MData.createBuilder().setName(name).setType(
				(MDataType)createTypeBit((length+7)/8, length, align)
				).build();
	}

	public static MData create(String name, MDataType type) {
		return create(name, type, 1);
	}

	public static MData create(String name, MDataType type, int count) {
		return MData.createBuilder().setName(name).setType(
				type
				).setCount(count).build();
	}
	
	public static MData create(String name, MDataType type, int count, String varyingType) {
		return MData.createBuilder().setName(name).setType(
				type
				).setCount(count).setVariableLengthType(varyingType).build();
	}

	/**
	 * A null encoding is turned into DEFAULT by setEncoding, so the node never holds a null
	 * encoding.
	 */
	public static MData create(String name, MDataType type, MData.EncodingType encoding) {
		return MData.createBuilder().setName(name).setType(
				type
				).setEncoding(encoding).setCount(1).build();
	}
	
	public static MData create(String name, MDataType type, MData.EncodingType encoding, String varyingType) {
		return MData.createBuilder().setName(name).setType(
				type
			).setEncoding(encoding)
			.setVariableLengthType(varyingType)
			.setCount(1)
			.build();
	}

	
	/**
	 * Taking firstChild apart from the varargs guarantees at least one child; addChild also forces
	 * the structure type, and build() makes this node the parent of every child.
	 */
	public static MData create(String name, MData firstChild, MData... childs) {
		MData.Builder builder = MData.createBuilder().setName(name).setType(MStructureDataType.INSTANCE);
		builder.addChild(firstChild);
		for (MData d : childs) {
			builder.addChild(d);
		}
		return builder.build();
	}
	

	//Factory methods for creating data types.
	
	public static MStructureDataType createTypeStructure() {
		return MStructureDataType.INSTANCE;
	}
	
	public static MNumericBinaryDataType createTypeBinary(int bytes, int length, boolean signed, int decimals, int align) {
		// Any other width, e.g. 3, makes checkArgument throw IllegalArgumentException.
		Preconditions.checkArgument( (bytes==1) || (bytes==4) || (bytes==2) || (bytes==8), 
				"bytes can only be 1, 2, 4 or 8, it cannot be "+bytes
				 );
		return new MNumericBinaryDataType(bytes, length, signed, decimals, align);
	}

	public static MOrdinalDataType createTypeOrdinal(int bytes, int length, boolean signed, int decimals, int align) {
		// Unlike binary types, ordinal types also accept a width of 0.
		Preconditions.checkArgument( (bytes==0) || (bytes==1) || (bytes==4) || (bytes==2) || (bytes==8), 
				"bytes can only be 0, 1, 2, 4 or 8, it cannot be "+bytes
				 );
		return new MOrdinalDataType(bytes, length, signed, decimals, align);
	}
	
	public static MNumericPackedDataType createTypePacked(int bytes, int length, boolean signed, int decimals, int align) {
		return new MNumericPackedDataType(bytes, length, signed, decimals, align);
	}
	
	public static MNumericDisplayDataType createTypeDisplay(int bytes, int length, boolean signed, int decimals, int align) {
		return new MNumericDisplayDataType(bytes, length, signed, decimals, align);
	}
	
	public static MNumericDisplayDataType createTypeDisplay(int length, boolean signed, int decimals, int align) {
		// The byte count is length plus decimals, e.g. length 5 with 2 decimals gives 7 bytes.
		return new MNumericDisplayDataType(length+decimals, length, signed, decimals, align);
	}
	
	public static MNumericEditedDataType createTypeEdited(int length, boolean signed, int decimals, int align) {
		// The byte count equals the length, with no sign separator and an empty sign position.
		return new MNumericEditedDataType(length, length, signed, decimals, align, false,"");
	}
	
	public static MNumericEditedDataType createTypeEdited(int bytes, int length, boolean signed, int decimals, int align) {
		return new MNumericEditedDataType(bytes, length, signed, decimals, align, false,"");
	}
	
	public static MNumericEditedDataType createTypeEdited(int bytes, int length, boolean signed, int decimals, int align, boolean signSeparator, String signPosition) {
		return new MNumericEditedDataType(bytes, length, signed, decimals, align, signSeparator,signPosition);
	}

	public static MPointerDataType createTypePointer(int bytes, int length, int align, String reference) {
		// Passes false as the last constructor argument, where the self-assigned variant below
		// passes true; the arguments are otherwise the same.
		return new MPointerDataType(bytes, length, align, reference, false);
	}	

	public static MPointerDataType createTypePointerSelfAssigned(int bytes, int length, int align, String reference) {
		return new MPointerDataType(bytes, length, align, reference, true);
	}
	
	public static MHexDataType createTypeHex(int bytes) {
		return new MHexDataType(bytes);
	}
	
	public static MBitDataType createTypeBit(int bytes, int length, int align) {
		return new MBitDataType(bytes, length, align);
	}
	
	
	public static MCharacterDataType createTypeCharacter(int length, int align) {
		// No codepage is given, and the byte count equals the length.
		return new MCharacterDataType(length, length, align, Optional.<String>absent());
	}
	
	public static MCharacterDataType createTypeCharacter(int bytes, int length, int align, Optional<String> codepage) {
		return new MCharacterDataType(bytes, length, align, codepage);
	}
	
	public static MCharacterDataType createTypeCharacter(int length) {
		// Same as the two-argument form with an alignment of 0.
		return new MCharacterDataType(length, length, 0, Optional.<String>absent());
	}
	
}
