package com.elnetec.xatester.xaunit.platforms.iseries;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.data.MDataType.Type;
import com.elnetec.xatester.xaunit.data.MNumericDataType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ibm.as400.access.AS400Array;
import com.ibm.as400.access.AS400Bin1;
import com.ibm.as400.access.AS400Bin2;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Bin8;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Float4;
import com.ibm.as400.access.AS400Float8;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Structure;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400UnsignedBin1;
import com.ibm.as400.access.AS400UnsignedBin2;
import com.ibm.as400.access.AS400UnsignedBin4;
import com.ibm.as400.access.AS400UnsignedBin8;
import com.ibm.as400.access.AS400ZonedDecimal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a record layout described by MData and its IDataItem values for the IBM Toolbox for
 * Java. It builds Java value objects and the matching AS400DataType descriptors. Both paths
 * recurse the same way: a count above 1 becomes an array of that many elements, a Structure
 * becomes one entry per child in declared order, and the rest becomes a scalar. This keeps each
 * Object[] aligned with the AS400Array or AS400Structure built for the same MData.
 */
public class AS400DatatypeConverter {
	
	/**
	 * Needs exactly mData.getCount() items in data. A count of 0 with an empty list passes the
	 * check, but data.get(0) then throws.
	 */
	public static Object getJavaObjectFromDataItem(MData mData, List<IDataItem> data) {
		Preconditions.checkArgument(mData.getCount() == data.size(), "This method must be called with a count that is equal size of data. Name:%s", mData.getName());
		if (mData.getCount() > 1) {
			return getJavaObjectFromDataItemArray(mData, data);
		} else {
			if (mData.getType().getType() == Type.Structure) {
				return getJavaObjectsFromDataItemStructure(mData, data.get(0));
			} else {
				return getJavaObjectFromType(mData.getType(), data.get(0));
			}
		}
	}

	/**
	 * Returns an Object[] of length count. Each element is either a structure's Object[] or a
	 * scalar, and each one is printed to standard output.
	 */
	public static Object getJavaObjectFromDataItemArray(MData mData, List<IDataItem> data) {
		Preconditions.checkArgument(mData.getCount() == data.size(), "This method must be called with a count that is equal size of data");
		Object[] obj = new Object[mData.getCount()];
		for (int i = 0; i < obj.length; i++) {
			if (mData.getType().getType() == Type.Structure) {
				obj[i] = getJavaObjectsFromDataItemStructure(mData, data.get(i));
			} else {
				obj[i] = getJavaObjectFromType(mData.getType(), data.get(i));
			}
			System.out.println("Getting java object for item:" + mData.getName() + " type:" + mData.getType().getType() + " value:" + obj[i]);
		}
		return obj;
	}
	
	/**
	 * Compares by identity, so only items whose MData is this same instance are kept. Each child
	 * must carry an MData, or get() throws.
	 */
	public static List<IDataItem> findRelevantChildren(MData mData, List<IDataItem> children) {
		List<IDataItem> res = new ArrayList<>();
		for (IDataItem child : children) {
			if (child.getMData().get() == mData) {
				res.add(child);
			}
		}
		return res;
	}

	/**
	 * Each child slot holds an array, a nested Object[] or a scalar, depending on that child's
	 * count and type. The items come from matching this item's data children against the child
	 * MData.
	 */
	private static Object[] getJavaObjectsFromDataItemStructure(MData mData, IDataItem data) {
		Preconditions.checkArgument(mData.getType().getType() == Type.Structure, "This method must be called with a Structure");
		Object[] childs = new Object[mData.getChildren().size()];
		for (int j = 0; j < mData.getChildren().size(); j++) {
			MData mChild = mData.getChildren().get(j);
			List<IDataItem> children = findRelevantChildren(mChild, data.getDataChildren());
			childs[j] = getJavaObjectFromDataItem(mChild, children);
		}
	
		return childs;
	}

	

	private static Object getJavaObjectFromType(MDataType type, IDataItem item) {
		Preconditions.checkArgument(type.getType() != Type.Structure, "This method cannot be called with a Structure");
		// A numeric item with an empty value becomes "0", so a packed field with 0 decimals yields
		// BigDecimal 0. A leading "+" is then removed before parsing.
		String value = item.getValue().get();
		if (value.length() == 0 && type instanceof MNumericDataType) {
			value = "0";
		}
		if (value.startsWith("+")) {
			value = value.substring(1);
		}
		switch (type.getType()) {
		case Character:
			// Returns the raw value, not the adjusted one, so character data keeps a leading "+".
			return ((Object) item.getValue().get());
		case NumericBinary:
			MNumericDataType numericType = ((MNumericDataType) type);
			if (numericType.getDecimals() != 0) {
				switch (type.getBytes()) {
				case 2:
					return Float.parseFloat(value);
				case 4:
					return Float.parseFloat(value);
				case 8:
					return Double.parseDouble(value);
				default:
					throw new IllegalArgumentException("Unsigned NumericBinary only supported for 2,4 or 8 bytes at iseries");
				}
			} else if (!numericType.isSigned()) {
				// unsigned values need the next wider Java type
				switch (type.getBytes()) {
				case 1:
					return Short.parseShort(value);
				case 2:
					// An unsigned 2-byte value can reach 65535, which does not fit in a short. For
					// example, "65535" becomes Integer 65535.
					return Integer.parseInt(value);
				case 4:
					return Long.parseLong(value);
				case 8:
					return new BigInteger(value);
				default:
					throw new IllegalArgumentException("Unsigned NumericBinary only supported for 1,2,4 or 8 bytes at iseries");
				}
			}
			switch (type.getBytes()) {
			case 1:
				return Byte.parseByte(value);
			case 2:
				return Short.parseShort(value);
			case 4:
				return Integer.parseInt(value);
			case 8:
				return Long.parseLong(value);
			default:
				throw new IllegalArgumentException("NumericBinary only supported for 1,2,4 or 8 bytes at iseries");
			}
			
		case NumericPacked:
			// With 0 decimals the value parses as a long. Otherwise it goes through a double, so
			// "12.34" becomes BigDecimal 12.34.
			if (((MNumericDataType) type).getDecimals() == 0) {
				return BigDecimal.valueOf(Long.parseLong(value));
			} else {
				return BigDecimal.valueOf(Double.parseDouble(value));
			}
		case NumericDisplay:
			if (((MNumericDataType) type).getDecimals() == 0) {
				return BigDecimal.valueOf(Long.parseLong(value));
			} else {
				return BigDecimal.valueOf(Double.parseDouble(value));
			}
		default:
			return "";
		}
	}

	
	/**
	 * A count of 3 on a Bin4 field gives an AS400Array of 3 AS400Bin4 elements. A count of 1 or
	 * less gives the element type itself.
	 */
	public static AS400DataType getAS400DataType(final MData mData, final String codepage) {
		if (mData.getCount() > 1) {
			AS400Array array = new AS400Array();
			array.setNumberOfElements(mData.getCount());
			array.setType(getType(mData,codepage));
			return array;
		} else {
			return getType(mData,codepage);
		}
	}

	private static AS400DataType getType(final MData mData, final String codepage) {
		MDataType type = mData.getType();
		switch (type.getType()) {
		case Character:
			// A null or empty codepage uses the constructor that takes only a length. Any other
			// value is passed as the text encoding.
			if (Strings.isNullOrEmpty(codepage)) {
				return new AS400Text(type.getLength());
			} else {
				return new AS400Text(type.getLength(),codepage);
			}
		case NumericBinary:
			if (((MNumericDataType) type).getDecimals() != 0) {
				switch (type.getBytes()) {
				case 2:
					return new AS400Float4();
				case 4:
					return new AS400Float4();
				case 8:
					return new AS400Float8();
				default:
					throw new IllegalArgumentException("Unsigned NumericBinary only supported for 2,4 or 8 bytes at iseries");
				}
			} else if (!((MNumericDataType) type).isSigned()) {
				switch (type.getBytes()) {
				case 1:
					return new AS400UnsignedBin1();
				case 2:
					return new AS400UnsignedBin2();
				case 4:
					return new AS400UnsignedBin4();
				case 8:
					return new AS400UnsignedBin8();
				default:
					throw new IllegalArgumentException("Unsigned NumericBinary only supported for 1,2,4 or 8 bytes at iseries");
				}
			}
			switch (type.getBytes()) {
			case 1:
				return new AS400Bin1();
			case 2:
				return new AS400Bin2();
			case 4:
				return new AS400Bin4();
			case 8:
				return new AS400Bin8();
			default:
				throw new IllegalArgumentException("NumericBinary only supported for 1,2,4 or 8 bytes at iseries");
			}
		case NumericPacked:
			return new AS400PackedDecimal(type.getLength() + ((MNumericDataType) type).getDecimals(), ((MNumericDataType) type).getDecimals());
		case NumericDisplay:
			return new AS400ZonedDecimal(type.getLength(), ((MNumericDataType) type).getDecimals());
		case Structure:
			AS400Structure structure = new AS400Structure();
			List<AS400DataType> childTypes = new ArrayList<>();
			// Calls getAS400DataType rather than getType, so a child with a count above 1 becomes
			// a nested array. The member order follows the child order, as in
			// getJavaObjectsFromDataItemStructure.
			for (MData child: mData.getChildren()) {
				childTypes.add(getAS400DataType(child,codepage));
			}
			structure.setMembers(childTypes.toArray(new AS400DataType[] {}));
			return structure;
		default:
			throw new IllegalArgumentException("Datatype " + type.getType() + " not yet supported for iseries");
		}
	}

	
}
