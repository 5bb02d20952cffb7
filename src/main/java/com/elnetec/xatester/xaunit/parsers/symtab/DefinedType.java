/*
 * Describes a type that refers to a defined type name that is not resolved yet. It records whether
 * the type is a structure. clone(name) copies it under a new name, keeping the length, dimension
 * bounds, structure flag and alignment flag.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public class DefinedType extends UnResolvedTypeSymbol {

    private boolean isStructure = false;

    public DefinedType(String name, int length, DimensionBounds dimensionBounds, boolean isStructure, SourceLine sourceLine) {
        super(name, length, dimensionBounds, sourceLine);
        this.isStructure = isStructure;
    }

    public boolean isStructure() {
        return isStructure;
    }
    
    /**
     * Only the name changes in the copy; the original source line is kept, so messages still point
     * at the declaration.
     */
    public UnResolvedTypeSymbol clone(String name) {
        DefinedType clone = new DefinedType(name, getLength(), getDimensionBounds(), isStructure(), getSourceLine());
        
        clone.setAligned(isAligned());
        
        return clone;
    }

}
