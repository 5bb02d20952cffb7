/*
 * Mutable REST-side description of one data field: its name, type, nested children, counts,
 * lengths, encoding, direction and allowed values. A new instance has area type DEFAULT, an empty
 * children list, direction INPUTOUTPUT and an empty possibleValues list. Number and boolean fields
 * start at 0 and false, and the other references start null. The area and encoding types are the
 * enums of the xaunit MData class, so both classes share those values.
 */
package com.elnetec.xatester.clientapi;

import java.util.ArrayList;
import java.util.List;

public class MData
{
	private String name;
	private String description;
	private String defaultValue;

	/**
	 * Direction of the field; every new instance starts as INPUTOUTPUT.
	 */
	public enum InOutType { INPUT, OUTPUT,
		INPUTOUTPUT }

	private com.elnetec.xatester.xaunit.data.MData.AreaType areaType;
	private boolean useOneInputField;
	private MDataType type;
	private List<MData> children;
	/**
	 * count, minCount and minLength are plain ints with no range check, so any value, including a
	 * negative one, is stored as given.
	 */
	private int count;
	private int minCount;
	private int minLength;
	private com.elnetec.xatester.xaunit.data.MData.EncodingType encoding;
	private String nativeType;
	private String variableLengthType;
	private boolean returning;
	private String redefines;
	/**
	 * Set both here and in the constructor, to the same INPUTOUTPUT value.
	 */
	private InOutType inOutType = InOutType.INPUTOUTPUT;

	private List<String> possibleValues = new ArrayList<String>();

	private String boundaryValues;

	public String getBoundaryValues()
	{
		return boundaryValues;
	}

	public void setBoundaryValues(String boundaryValues)
	{
		this.boundaryValues = boundaryValues;
	}

	public String getVariableLengthType()
	{
		return variableLengthType;
	}

	public void setVariableLengthType(String variableLengthType)
	{
		this.variableLengthType = variableLengthType;
	}

	/**
	 * Sets the defaults that are not zero or null, so children is never null until setChildren is
	 * called.
	 */
	public MData()
	{
		areaType = com.elnetec.xatester.xaunit.data.MData.AreaType.DEFAULT;
		children = new ArrayList<MData>();
		inOutType = InOutType.INPUTOUTPUT;
	}

	public com.elnetec.xatester.xaunit.data.MData.AreaType getAreaType()
	{
		return areaType;
	}

	public void setAreaType(com.elnetec.xatester.xaunit.data.MData.AreaType areaType)
	{
		this.areaType = areaType;
	}

	public int getMinLength()
	{
		return minLength;
	}

	public void setMinLength(int minLength)
	{
		this.minLength = minLength;
	}

	public int getMinCount()
	{
		return minCount;
	}

	public void setMinCount(int minCount)
	{
		this.minCount = minCount;
	}


	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MDataType getType()
	{
		return type;
	}

	public void setType(MDataType type)
	{
		this.type = type;
	}

	/**
	 * Returns the live list; adding to it changes this object directly.
	 */
	public List<MData> getChildren()
	{
		return children;
	}

	/**
	 * Replaces the list reference as given, so null is stored too.
	 */
	public void setChildren(List<MData> children)
	{
		this.children = children;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public com.elnetec.xatester.xaunit.data.MData.EncodingType getEncoding()
	{
		return encoding;
	}

	public void setEncoding(com.elnetec.xatester.xaunit.data.MData.EncodingType encoding)
	{
		this.encoding = encoding;
	}

	public InOutType getInOutType()
	{
		return inOutType;
	}

	public void setInOutType(InOutType inOutType)
	{
		this.inOutType = inOutType;
	}

	/**
	 * Returns the live list; setPossibleValues replaces it as given.
	 */
	public List<String> getPossibleValues()
	{
		return possibleValues;
	}

	public void setPossibleValues(List<String> possibleValues)
	{
		this.possibleValues = possibleValues;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public boolean isUseOneInputField()
	{
		return useOneInputField;
	}

	public void setUseOneInputField(boolean useOneInputField)
	{
		this.useOneInputField = useOneInputField;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}

	public boolean isReturning()
	{
		return returning;
	}

	public void setReturning(boolean returning)
	{
		this.returning = returning;
	}

	public String getRedefines()
	{
	    return redefines;
	}

	public void setRedefines(String redefines)
	{
	    this.redefines = redefines;
	}

}
