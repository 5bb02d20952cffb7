/*
 * Holds a named type's byte length, optional dimension bounds, an alignment flag and a parent
 * symbol as mutable state, and leaves cloning under a new name to subclasses. Resolving it once
 * hands the dimension bounds the parent's enclosing scope and resolves them, then marks the symbol
 * resolved so later calls return at once. When dimension bounds are present, setParent must
 * therefore be called before resolve.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public abstract class UnResolvedTypeSymbol extends Symbol implements Type {
    private final String name;
    private final int length;
    private DimensionBounds dimensionBounds;
    /**
     * Stays null until setAligned is called; getAlignment treats null the same as false.
     */
    private Boolean isAligned;
    private Symbol parent;

    /**
     * Constructor 
     * @param name type name (may be <code>null</code>)
     * @param length length of item in bytes
     * @param dimensionBounds dimensions of structure
     * @param sourceLine line or reference to primative variable
     */
    public UnResolvedTypeSymbol(String name, int length, DimensionBounds dimensionBounds, SourceLine sourceLine) {
        super(name, sourceLine);
        this.name = name;
        this.length = length;
        this.dimensionBounds = dimensionBounds;
    }

    @Override
    public String getTypeName() {
        return name;
    }

    @Override
    public Symbol getParent() {
        return parent;
    }

    @Override
    public void setParent(Symbol parent) {
        this.parent = parent;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public DimensionBounds getDimensionBounds() {
        return dimensionBounds;
    }

    @Override
    public void setDimensionBounds(DimensionBounds dimensionBounds) {
        this.dimensionBounds = dimensionBounds;
    }

    @Override
    public Boolean isAligned() {
        return isAligned;
    }

    @Override
    public void setAligned(Boolean isAligned) {
        this.isAligned = isAligned;
    }

    @Override
    public int getAlignment() {
        // Gives 1 only when the flag is set and true; both null and false give 0.
        return (isAligned() != null && isAligned()) ? 1 : 0;
    }

    @Override
    public void resolve(ParserStatus parserStatus) {
        if (isResolved()) {
            return;
        }

        if (getDimensionBounds() != null) {
            // The bounds get the parent's enclosing scope before they are resolved, so the parent
            // must already be set at this point.
            getDimensionBounds().setEnclosingScope(getParent().getEnclosingScope());
            getDimensionBounds().resolve(parserStatus);
        }

        // Set after the bounds are resolved, so a repeated call skips resolving them again.
        setResolved();
    }

    /**
     * Clones this object changing the name
     * @param name name
     */
    public abstract UnResolvedTypeSymbol clone(String name);

    @Override
    public String toString() {
        return new StringBuilder("<").append(getTypeName()).append("(").append(getClass().getSimpleName())
                .append(" Len: ").append(getLength()).append(")>").toString();
    }
}
