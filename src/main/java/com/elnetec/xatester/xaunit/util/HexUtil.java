/*
 * Converts test data values between their text form and hex digit strings, including
 * variable-length fields. getVariableLengthHexValue encodes a value and adds a length prefix or a
 * null terminator according to the metadata's variable length type ("1", "2" or "4").
 * getVariableLengthStringValue reverses this by reading the prefix or finding the terminator.
 * Character data goes through toHexString and fromHexString with the field's encoding, and bit
 * data through the binary converters. The encoding also sets the terminator width and the number
 * of hex digits per character.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.totaltest.common.utils.StringUtil;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.MBitDataType;
import com.elnetec.xatester.xaunit.data.MCharacterDataType;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MData.EncodingType;
import com.elnetec.xatester.xaunit.data.MDataType.Type;
import com.elnetec.xatester.xaunit.exceptions.MetadataConformingException;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;

public class HexUtil {

	public static final String UTF16_BYTE_ORDER_MARK = "FEFF";

	/**
	 * Null and empty strings count as hex; otherwise every character must be a hex digit, in
	 * either case.
	 */
	public static boolean isHex(String value) {

		if (!Strings.isNullOrEmpty(value)) {
			return value.matches("^[0-9a-fA-F]+$");
		} else
			return true;

	}

	public static String getVariableLengthHexValue(IDataItem data, MData mData) throws MetadataConformingException {

		String val = data.getValue().get();
		EncodingType encoding = mData.getEncoding();
		String hexVal = "";
		// Data types other than character or bit leave hexVal empty, so only the length prefix or
		// the terminator is produced.
		if (mData.getType() instanceof MCharacterDataType)
			hexVal = toHexString(val, mData.getEncoding());
		else if (mData.getType() instanceof MBitDataType)
			hexVal = toHexStringFromBinary(val, mData.getType().getLength());

		if (mData.getVariableLengthType().equalsIgnoreCase("2")) {
			// The prefix is the character count of the original value, e.g. "AB" gives "0002"
			// followed by its hex; type "4" does the same with eight digits.
			val = String.format("%04x", val.length()) + hexVal;
		} else if (mData.getVariableLengthType().equalsIgnoreCase("1")) {
			// variable length type 1 = null terminated
			val = hexVal + getNullRepresentation(encoding);
		} else if (mData.getVariableLengthType().equalsIgnoreCase("4")) {
			val = String.format("%08x", val.length()) + hexVal;
		}

		return val;
	}

	public static String getVariableLengthStringValue(MData mData, String value) throws MetadataConformingException {

		String returnValue = value;
		String variableLengthType = mData.getVariableLengthType();
		EncodingType encoding = mData.getEncoding();
		// Without a terminator at a character boundary the value is returned still in hex form.
		if (variableLengthType.equals("1")) {
			// 1 = null terminating
			if (indexOfNull(value, getNullRepresentation(encoding)) == -1)
				return value;
			if (mData.getType().getType().equals(Type.Character))
				returnValue = fromHexString(value.substring(0, indexOfNull(value, getNullRepresentation(encoding))),
						encoding);
			else if (mData.getType().getType().equals(Type.Bit))
				returnValue = fromHexStringToBinary(
						value.substring(0, indexOfNull(value, getNullRepresentation(encoding))), mData.getType().getLength());

		} else if (variableLengthType.equals("2")) { // length designated in
														// first two bytes
			if (returnValue.length() < 4)
				return returnValue;
			try {
				// The first four hex digits give the length in characters, and the data then needs
				// that length times getMutiplyingFactor digits. E.g. "0002C1C2" with DEFAULT
				// encoding gives length 2, needs 4 + 2*2 = 8 digits and decodes "C1C2".
				int lenghtOfValue = Integer.parseInt(value.substring(0, 4), 16);
				// Character data shorter than the declared length falls through and is returned
				// unchanged.
				if (returnValue.length() >= 4 + lenghtOfValue * getMutiplyingFactor(encoding)
						&& mData.getType().getType().equals(Type.Character)) {
					String hexValue = value.substring(4, 4 + lenghtOfValue * getMutiplyingFactor(encoding));
					return fromHexString(hexValue, encoding);

				} else if (mData.getType().getType().equals(Type.Bit)) {
					// For bit data the declared length is also used as a hex digit count, capped
					// at the digits that remain, and the decoded bits are cut or padded to that
					// length.
					String hexValue = value.substring(4, 4 + (lenghtOfValue < value.substring(4).length() ? lenghtOfValue
							: value.substring(4).length()));
					return fromHexStringToBinary(hexValue, lenghtOfValue);

				}
			} catch (NumberFormatException e) {
				// A prefix that is not valid hex surfaces as a metadata conformance failure.
				throw new MetadataConformingException(e.getMessage());
			}

		} else if (variableLengthType.equals("4")) { // length designated in
														// first four bytes
			if (returnValue.length() < 8)
				return returnValue;
			try {
				int lenghtOfValue = Integer.parseInt(value.substring(0, 8), 16);
				if (returnValue.length() >= 8 + lenghtOfValue * getMutiplyingFactor(encoding)
						&& mData.getType().getType().equals(Type.Character)) {
					String hexValue = value.substring(8, 8 + lenghtOfValue * getMutiplyingFactor(encoding));
					return fromHexString(hexValue, encoding);

				} else if (mData.getType().getType().equals(Type.Bit)) {
					String hexValue = value.substring(8, 8 + (lenghtOfValue < value.substring(8).length() ? lenghtOfValue
							: value.substring(8).length()));
					return fromHexStringToBinary(hexValue, lenghtOfValue);
				}
			} catch (NumberFormatException e) {
				throw new MetadataConformingException(e.getMessage());
			}

		}
		return returnValue;
	}

	private static String getNullRepresentation(EncodingType encoding) {
		// A UTF-16 character takes two bytes, so its terminator is four zero digits; the other
		// encodings use one zero byte.
		switch (encoding) {
		case DEFAULT:
		case UTF8:
		case DOUBLEBYTE:
			return "00";
		case UTF16:
			return "0000";
		default:
			return "00";
		}

	}

	private static int indexOfNull(String value, String nullRepresentation) {
		// Stepping by the terminator width keeps matches aligned. E.g. in "A00B" with "00", only
		// positions 0 ("A0") and 2 ("0B") are checked, so zeros spanning two bytes are not taken
		// as a terminator.
		for (int i = 0; i + nullRepresentation.length() <= value.length(); i += nullRepresentation.length()) {
			if (value.startsWith(nullRepresentation, i))
				return i;
		}
		return -1;
	}

	private static int getMutiplyingFactor(EncodingType encoding) {
		switch (encoding) {
		case DEFAULT:
		case UTF8:
			return 2;
		case UTF16:
		case DOUBLEBYTE:
			// one char = 4 digits (Unicode)
			return 4;
		default:
			return 2;
		}
	}

	public static String toHexStringFromBinary(String value, int bitLength) {

		int padSize = bitLength;
		// Pads the bits on the right to a whole number of bytes, e.g. "101" with bitLength 3
		// becomes "10100000", which gives "A0".
		if (bitLength % 8 != 0) {
			padSize = bitLength + (8 - bitLength % 8);
		}

		value = StringUtils.rightPad(value, padSize, '0');

		// Long.parseLong limits this to 63 bits; leading zero nibbles are kept by padding to whole bytes.
		return StringUtils.leftPad(Long.toHexString(Long.parseLong(value, 2)).toUpperCase(), padSize / 4, '0');
	}

	public static String fromHexStringToBinary(String value, int actualLength) {

		String binaryString = new BigInteger(value, 16).toString(2);

		// An all-zero input collapses to "0" in BigInteger, so it is widened straight to
		// actualLength zeros.
		if (binaryString.equalsIgnoreCase("0") && actualLength > 1) 
			return StringUtils.rightPad(binaryString, actualLength, "0");

		// Restores leading zeros lost by BigInteger, e.g. "0F" gives "1111" padded to "00001111",
		// then cuts to actualLength. Bits missing at the end, e.g. a trailing zero byte cut off
		// with the null terminator, are zeros.
		if (binaryString.length() < value.length() * 4)
			return StringUtils.rightPad(StringUtils.leftPad(binaryString, value.length() * 4, "0"), actualLength, "0").substring(0, actualLength);
		else
			return StringUtils.rightPad(binaryString, actualLength, "0").substring(0, actualLength);

	}

	public static String toHexString(String value, EncodingType encodingType) throws MetadataConformingException {
		try {
			// DEFAULT uses the IBM037 charset, and any other encoding uses the enum constant's
			// name as the charset name; an unknown name ends in MetadataConformingException.
			final byte[] bytes = value.getBytes(encodingType != EncodingType.DEFAULT ? encodingType.name() : "IBM037");
			String hexString = StringUtil.toHexString(bytes);
			// drop a leading UTF-16 byte order mark
			if (hexString.startsWith(UTF16_BYTE_ORDER_MARK))
				hexString = hexString.substring(4);
			return hexString;
		} catch (UnsupportedEncodingException e) {
			throw new MetadataConformingException(e.getMessage());
		}

	}

	public static String fromHexString(String value, EncodingType encodingType) {
		try {
			// Unlike toHexString, an unsupported charset is not reported: the exception is
			// swallowed and an empty string is returned.
			String unHexedValue = new String(StringUtil.fromHexString(value), encodingType != EncodingType.DEFAULT ? encodingType.name()
					: "IBM037");

			return unHexedValue;
		} catch (UnsupportedEncodingException e) {

		}

		return "";
	}

}
