/*
 * Holds the descriptive attributes of one data item as plain mutable properties with no logic
 * linking them: each getter returns what the constructor or the last setter stored. The two
 * constructors leave different defaults, so code reading a property should know which one built
 * the object. toString flattens every property into one line for diagnostics.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MData;

public class SimpleDataType {
	private String typeName;
	/**
	 * Integer so it can stay null after the no-argument constructor; setLength takes int, so once
	 * set it cannot go back to null, and toString prints 'null' while unset.
	 */
	private Integer length;
	private int decimals;     
	private int varyingType;
	private DimensionBounds dimensionBounds;
	private String likeId;
	private boolean isStructure;
	/**
	 * isSigned, isFloat and isAligned are Boolean so null can mean not specified; setSigned and
	 * setFloat take boolean, while setAligned also accepts null.
	 */
	private Boolean isSigned;
	private boolean isDoubleByte;
	private int level;
	private Boolean isFloat;
	private String nativeType;
    private String name;
    private boolean isParameter;
    private boolean isUnion;
    private boolean isIEEEFormat;
    private Boolean isAligned;
    private String basedOn;
    private boolean isBuiltInType;
    private boolean isComplex;
    /**
     * Set at the declaration, so both constructors start with INPUTOUTPUT.
     */
    private MData.InOutType inOutType = MData.InOutType.INPUTOUTPUT;

    /**
     * Left null by the no-argument constructor; only the nine-argument constructor sets it to
     * DEFAULT.
     */
    private MData.EncodingType encodingType;
    
    /**
     * Leaves every object field null and every primitive false or 0, apart from inOutType.
     */
    public SimpleDataType(){}
    
	/**
	 * Sets the nine given properties and encodingType; level stays 0, the remaining flags false,
	 * and isFloat, isAligned, nativeType, name and basedOn null.
	 */
	public SimpleDataType(String newTypeName, Integer newLength,
			int newDecimals, int newVaryingType, DimensionBounds newDimensionBounds, String newLikeID,
			boolean newIsStructure, Boolean newIsSigned, boolean newIsDoubleByte) {
		typeName = newTypeName;
		length = newLength;
		decimals = newDecimals;
		varyingType = newVaryingType;
		dimensionBounds = newDimensionBounds;
		likeId = newLikeID;
		isStructure = newIsStructure;
		isSigned = newIsSigned;
		isDoubleByte = newIsDoubleByte;
		encodingType = MData.EncodingType.DEFAULT;
	}
	
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String newTypeName) {
		typeName = newTypeName;
	}
	
	public Integer getLength() {
		return length;
	}
	
	/**
	 * The int is autoboxed into the Integer field.
	 */
	public void setLength(int newLength) {
		length = newLength;
	}
	
	public int getDecimals() {
		return decimals;
	}
	
	public void setDecimals(int newDecimals) {
		decimals = newDecimals;
	}
	
	public int getVaryingType() {
		return varyingType;
	}
	
	public void setVaryingType(int newVaryingType) {
		varyingType = newVaryingType;
	}
	
	public DimensionBounds getDimensionBounds() {
		return dimensionBounds;
	}
	
	public void setDimensionBounds(DimensionBounds newDimensionBounds) {
		dimensionBounds = newDimensionBounds;
	}
	
	public String getLikeId() {
		return likeId;
	}
	
	public void setLikeId(String newLikeID) {
		likeId = newLikeID;
	}
	
	public boolean isStructure() {
		return isStructure;
	}
	
	public void setStructure(boolean newIsStructure) {
		isStructure = newIsStructure;
	}
	
	/**
	 * Returns null when neither the constructor nor setSigned supplied a value.
	 */
	public Boolean isSigned() {
		return isSigned;
	}
	
	public void setSigned(boolean newIsSigned) {
		isSigned = newIsSigned;
	}
	
	public boolean isDoubleByte() {
		return isDoubleByte;
	}
	
	public void setDoubleByte(boolean newIsDoubleByte) {
		isDoubleByte = newIsDoubleByte;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int newLevel) {
		level = newLevel;
	}

	/**
	 * Returns null until setFloat is called, since no constructor sets it.
	 */
	public Boolean isFloat() {
		return isFloat;
	}

	public void setFloat(boolean newIsFloat) {
		isFloat = newIsFloat;
	}
	public String getNativeType() {
		return nativeType;
	}

	public void setNativeType(String newNativeType) {
		nativeType = newNativeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		name = newName;
	}
	
	public boolean isParameter(){
	    return isParameter;
	}
	
	public void setParameter(boolean newIsPameter){
	    isParameter = newIsPameter;
	}

    public boolean isUnion() {
        return isUnion;
    }

    public void setUnion(boolean newIsUnion) {
        isUnion = newIsUnion;
    }
    
    public boolean isIEEEFormat() {
        return isIEEEFormat;
    }
    
    public void setIEEEFormat(boolean newIsIEEEFormat){
        isIEEEFormat =newIsIEEEFormat;
    }

    public Boolean isAligned() {
        return isAligned;
    }

    /**
     * Passing null restores the unspecified state.
     */
    public void setAligned(Boolean newIsAligned) {
        isAligned = newIsAligned;
    }

    public String getBasedOn() {
        return basedOn;
    }

    public void setBasedOn(String newBasedOn) {
        basedOn = newBasedOn;
    }

    public boolean isBuiltInType() {
        return isBuiltInType;
    }

    public void setBuiltInType(boolean builtInType) {
        isBuiltInType = builtInType;
    }

    public boolean isComplex() {
        return isComplex;
    }

    public void setComplex(boolean complex) {
        isComplex = complex;
    }

    public MData.InOutType getInOutType() {
        return inOutType;
    }

    public void setInOutType(MData.InOutType inOutType) {
        this.inOutType = inOutType;
    }

    public MData.EncodingType getEncodingType() {
		return encodingType;
	}

	public void setEncodingType(MData.EncodingType encodingType) {
		this.encodingType = encodingType;
	}

	/**
	 * Boolean properties print as 'null' when unset, and dimensionBounds uses its own toString.
	 */
	public String toString() {
        return "typeName: '" + getTypeName() +
                          "', length: " + getLength() +
                          ", decimals: " + getDecimals() +
                          ", varyingType: " + getVaryingType() +
                          ", dimensionBounds: " + (getDimensionBounds() == null ? "null" : getDimensionBounds()) +
                          ", likeId: '" + getLikeId() +
                          "', isStructure: " + isStructure() +
                          "', isSigned: " + isSigned() +
                          "', isDoubleByte: " + isDoubleByte() +
                          ", level: " + getLevel() +
                          ", isFloat: " + isFloat() +
                          ", nativeType: '" + getNativeType() +
                          "', name: '" + getName() +
                          "', isParameter: " + isParameter() +
                          ", isUnion: " + isUnion() +
                          ", isIEEEFormat: " + isIEEEFormat() +
                          ", isAligned: " + isAligned() +
                          ", basedOn: " + getBasedOn() +
                          ", isBuiltInType: " + isBuiltInType() +
                          ", isComplex: " + isComplex() +
                          ", inOutType: " + getInOutType() +
                          ", encodingType: " + getEncodingType();
	}
}
