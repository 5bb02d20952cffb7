/*
 * Pointer data type that adds a reference name and a program-assigned flag to the common size and
 * alignment values; it always answers byte alignment.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

public class MPointerDataType extends MDataType
{

    private final String reference;
    private final boolean programAssigned;

    public MPointerDataType(int bytes, int length, int align, String reference, boolean programAssigned) {
        super(bytes, length, align);
        // Null becomes empty and whitespace is trimmed, so equals can call reference.equals
        // directly, and " ABC " matches "ABC".
        this.reference = Strings.nullToEmpty(reference).trim();
        this.programAssigned = programAssigned;
    }
    
    public Type getType()
    {
        return Type.Pointer;
    }
    
    public String getReference()
    {
        return reference;
    }

    public boolean isProgramAssigned()
    {
        return programAssigned;
    }

    public AlignmentRequirement getAlignValues(String variableLengthType, String nativeType) {
        return AlignmentRequirement.BYTE;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof MPointerDataType)) { return false; }
        MPointerDataType that = (MPointerDataType) obj;
        if (getLength() != that.getLength()) return false;
        if (getBytes() != that.getBytes()) return false;
        if (!reference.equals(that.reference)) return false;
        if (getAlign() != that.getAlign()) return false;
        if(programAssigned != that.programAssigned) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes type, bytes, length, reference and the flag as one list. Every hashed field
        // besides the type is also compared by equals; align is compared but not hashed.
        return Objects.hashCode(Lists.newArrayList(getType(), getBytes(), getLength(), reference, programAssigned));
    }
   
}
