/*
 * Represents a structure or union used as a type: a scoped symbol that also implements Type, so a
 * Symbol can hold it through setType, which links it back through setParent. It carries optional
 * dimension bounds and an alignment setting, and resolves only those bounds, in the enclosing
 * scope of the symbol it types.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public class StructTypeSymbol extends StructSymbol implements Type {
    // --------------------------------------------------
    // ------------------- member data ------------------
    // --------------------------------------------------
    private Symbol           parent;
    private DimensionBounds  dimensionBounds;
    private Boolean          isAligned;

    // --------------------------------------------------
    // ------------------ construction ------------------
    // --------------------------------------------------
    public StructTypeSymbol(String name, SourceLine sourceLine) {
        super(name, sourceLine);
    }

    
    /**
     * The bounds object is stored as given, not copied.
     */
    public StructTypeSymbol(String name, DimensionBounds bounds, SourceLine sourceLine) {
        super(name, sourceLine);
        this.dimensionBounds = bounds;
    }

    
    // --------------------------------------------------
    // --------------------- Type -----------------------
    // --------------------------------------------------
    @Override
    public Symbol getParent() {
        return this.parent;
    }

    
    @Override
    public void setParent(Symbol parent) {
        this.parent = parent;
    }
    

    @Override
    public int getLength() {
        // TODO: need to implement
        return 0;
    }
    

    @Override
    public DimensionBounds getDimensionBounds() {
        return this.dimensionBounds;
    }

    
    @Override
    public void setDimensionBounds(DimensionBounds dimensionBounds) {
        this.dimensionBounds = dimensionBounds;
    }
    
    
    @Override
    public Boolean isAligned() {
        return this.isAligned;
    }

    
    @Override
    public void setAligned(Boolean isAligned) {
        this.isAligned = isAligned;
    }
    

    /**
     * Null and FALSE both give 0, so only an explicit TRUE gives 1.
     */
    @Override
    public int getAlignment() {
        // 1 = aligned, 0 = alignment not specified
        return this.isAligned () != null && this.isAligned ()
                        ? 1
                        : 0;
    }
    
    
    /**
     * Copies bounds, alignment, level and union flag under a new name; the bounds object is shared
     * with the original, and members, type, enclosing scope and resolved state are not carried
     * over.
     */
    public StructTypeSymbol clone(String name) {
        StructTypeSymbol clonedSymbol = new StructTypeSymbol(name, this.getDimensionBounds(), this.getSourceLine());
        clonedSymbol.setAligned(this.isAligned());
        clonedSymbol.setLevel(this.getLevel());
        clonedSymbol.setUnion(this.isUnion());
        
        // parent is not set here
                
        return clonedSymbol;
    }

    
    @Override
    public void resolve(ParserStatus parserStatus) {
        if(this.isResolved()) {
            return;
        }

        // dimension bounds are resolved in the parent's enclosing scope
        if(this.getDimensionBounds() != null) {
            // Requires setParent to have been called with a symbol that has an enclosing scope,
            // because the bounds are pointed at that scope before they resolve.
            this.getDimensionBounds().setEnclosingScope(this.getParent().getEnclosingScope());
            this.getDimensionBounds().resolve(parserStatus);
        }
        
        this.setResolved();
    }

    
    @Override
    public String toString() {
        // With no type set, getTypeName falls back to this symbol's own name because it is a Type,
        // so a struct named S prints '<S(StructTypeSymbol Len: 0)>'.
        return "<" + this.getTypeName() + "(" + this.getClass().getSimpleName() + " Len: " + this.getLength() + ")" + ">";
    }
}
