/*
 * Single shared structure type with zero bytes, length and alignment, reachable only through
 * INSTANCE because the constructor is private.
 */
package com.elnetec.xatester.xaunit.data;

public class MStructureDataType extends MDataType
{
    public static MStructureDataType INSTANCE = new MStructureDataType();
    
    private MStructureDataType()
    {
        super(0,0,0);
    }

    public Type getType()
    {
        return Type.Structure;
    }
    public AlignmentRequirement getAlignValues(String variableLengthType, String nativeType) {
        return AlignmentRequirement.BYTE;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Any MStructureDataType equals any other, which matches a hash that depends only on
        // length, 0 for INSTANCE.
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof MStructureDataType)) { return false; }
        return true;
    }
    
    @Override
    public int hashCode()
    {
        return 223416776 + getLength();
    }
}
