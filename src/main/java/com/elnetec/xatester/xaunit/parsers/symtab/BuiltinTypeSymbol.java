/*
 * Base class for built-in data types in the symbol table. It holds a length, optional dimension
 * bounds, a three-state alignment flag and the owning parent symbol. Subclasses supply the byte
 * size, a copy and the conversion to an MDataType. resolve resolves the dimension bounds in the
 * parent's scope once and then marks the symbol resolved.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public abstract class BuiltinTypeSymbol extends Symbol implements Type {

    private Symbol parent;
    private int length;
    private DimensionBounds dimensionBounds;
    /**
     * Null means alignment was not stated, and it is treated like false by getAlignment.
     */
    private Boolean isAligned;

    public BuiltinTypeSymbol(String name, Type type, int length, DimensionBounds dimensionBounds, SourceLine sourceLine) {
        super(name, type, sourceLine);
        
        // A blank name or a null source line fails at construction with a RuntimeException, so
        // later messages can always name the type and its line.
        if (name == null || name.trim().isEmpty())
            throw new RuntimeException(this.getClass().getName() + ": name must not be null or empty");
        if (sourceLine == null)
            throw new RuntimeException(this.getClass().getName() + ": sourceLine must not be null");

        this.length = length;
        this.dimensionBounds = dimensionBounds;
    }

    public Symbol getParent() {
        return parent;
    }
    
    public void setParent(Symbol parent) {
        this.parent = parent;
    }

    public int getLength() {
        return length;
    }
    
    public void setLength(int length) {
        this.length = length;
    }
    
    public DimensionBounds getDimensionBounds() {
        return dimensionBounds;
    }
    
    public void setDimensionBounds(DimensionBounds dimensionBounds) {
        this.dimensionBounds = dimensionBounds;
    }
    
    public Boolean isAligned() {
        return isAligned;
    }
    
    public void setAligned(Boolean isAligned) {
        this.isAligned = isAligned;
    }
    
    /**
     * This default gives alignment 1 when aligned and 0 otherwise; some subclasses override it,
     * for example BinaryTypeSymbol returns its byte size.
     */
    public int getAlignment() {
        return isAligned() != null && isAligned() ? 1 : 0;
    }
    
    public abstract int getBytes();

    public abstract BuiltinTypeSymbol clone();
    
    public abstract MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus);
    
    public void resolve(ParserStatus parserStatus) {
        // Repeated calls do nothing after the first.
        if (isResolved())
            return;

        if (getDimensionBounds() != null) {
            // When bounds are present the parent must already be set, since its enclosing scope is
            // read here; bounds take the parent's scope rather than the type's.
            getDimensionBounds().setEnclosingScope(getParent().getEnclosingScope());
            getDimensionBounds().resolve(parserStatus);
        }
        
        setResolved();
    }
    
    @Override
    public String toString() {
        return "<" + getTypeName() + "(" + this.getClass().getSimpleName() + " Len: " + getLength() + ")" + ">";
    }
}
