/*
 * Adds a union flag and a level number to the scoped symbol for structure and union declarations,
 * and narrows variable lookup to names held inside the structure itself.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public abstract class StructSymbol extends ScopedSymbol {
    // --------------------------------------------------
    // ------------------- member data ------------------
    // --------------------------------------------------
    private boolean isUnion; // true=union, false=structure
    /**
     * Stays 0 until setLevel is called; no range is checked here.
     */
    private int level;

    // --------------------------------------------------
    // ------------------ construction ------------------
    // --------------------------------------------------
    public StructSymbol(String name, SourceLine sourceLine) {
        super(name, sourceLine);
    }

    
	public StructSymbol(String name, Type type, SourceLine sourceLine) {
		super(name, type, sourceLine);
	}

	
	// --------------------------------------------------
    // --------------------- Scope ----------------------
    // --------------------------------------------------
	@Override
    public VariableSymbol resolveVariable(String name) {
        // Unlike ScopedSymbol, a name not found here gives null instead of asking the enclosing
        // scope, so member lookup never picks up outer variables; qualified aliases pushed up from
        // nested members still resolve.
        if(!isVariableCaseSensitive()) {
            name = name.toLowerCase();
        }
        // structs only resolve variables that are defined in them
        return getVariableAliases().get(name);
    }

    
    public boolean isUnion() {
        return isUnion;
    }

    
    public void setUnion(boolean isUnion) {
        this.isUnion = isUnion;
    }

    
    public int getLevel() {
        return level;
    }

    
    public void setLevel(int level) {
        this.level = level;
    }

}
