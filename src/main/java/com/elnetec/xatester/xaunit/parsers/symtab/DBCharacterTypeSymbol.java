/*
 * Describes a double-byte character type, optionally varying, together with its encoding, and
 * converts it to an MCharacterDataType. Each character takes two bytes. The varying prefix bytes
 * come from VaryingTypeSymbol and are added on top. clone keeps the encoding and the alignment
 * flag.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MCharacterDataType;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;
import com.google.common.base.Optional;

public class DBCharacterTypeSymbol extends VaryingTypeSymbol implements DoubleByteSymbol {

    private final MData.EncodingType encodingType;
    
    public DBCharacterTypeSymbol(int length, int varyingType, MData.EncodingType encodingType, SourceLine sourceLine) {
        this(length, varyingType, encodingType, null, sourceLine);
    }
    
    public DBCharacterTypeSymbol(int length, int varyingType, MData.EncodingType encodingType, DimensionBounds dimensionBounds, SourceLine sourceLine) {
        super("db-char", length, varyingType, dimensionBounds, sourceLine);

        this.encodingType = encodingType;
    }

    @Override
    public MData.EncodingType getEncodingType() {
        return encodingType;
    }

    @Override
    public int getBytes() {
        return getLength() * 2 + getVaryingBytes();
    }
    
    @Override
    public DBCharacterTypeSymbol clone() {
        DBCharacterTypeSymbol clone = new DBCharacterTypeSymbol(getLength(), getVaryingType(), getEncodingType(), getDimensionBounds(), getSourceLine());
        
        clone.setAligned(isAligned());
        
        return clone;
    }

    @Override
    public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {        
        return new MCharacterDataType(getBytes(), getLength(), getAlignment(), Optional.absent());
    }

}
