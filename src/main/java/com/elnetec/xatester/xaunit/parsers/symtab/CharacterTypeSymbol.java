/*
 * Describes a single-byte character type, optionally with a varying-length prefix, and converts it
 * to an MCharacterDataType. The byte size is the length plus the prefix bytes. The shorter
 * constructors default to a varying type of 0 and no dimension bounds.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MCharacterDataType;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;
import com.google.common.base.Optional;

public class CharacterTypeSymbol extends VaryingTypeSymbol {

    public CharacterTypeSymbol(int length, SourceLine sourceLine) {
        this(length, 0, null, sourceLine);
    }

    public CharacterTypeSymbol(int length, int varyingType, SourceLine sourceLine) {
        this(length, varyingType, null, sourceLine);
    }

    public CharacterTypeSymbol(int length, int varyingType, DimensionBounds dimensionBounds, SourceLine sourceLine) {
        super("character", length, varyingType, dimensionBounds, sourceLine);
    }

    @Override
    public int getVaryingBytes() {
        if (getVaryingType() == 1)
            return 1;
        else
            return super.getVaryingBytes();
    }
    
    @Override
    public int getBytes() {
        return getLength() + getVaryingBytes();
    }

    @Override
    public CharacterTypeSymbol clone() {
        CharacterTypeSymbol clone = new CharacterTypeSymbol(getLength(), getVaryingBytes(), getDimensionBounds(), getSourceLine());
        
        clone.setAligned(isAligned());
        
        return clone;
    }
    
    @Override
    public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {
        return new MCharacterDataType(getBytes(), getLength(), getAlignment(), Optional.absent());
    }
    
}
