/*
 * Base for every named entry in the symbol table, holding the name, an optional Type, the scope it
 * was defined in, its source line and a resolved flag. Assigning a type in the constructor or
 * through setType links the type back to this symbol as its parent. Subclasses implement resolve
 * and call setResolved once done.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

public abstract class Symbol {
    // --------------------------------------------------
    // ------------------- member data ------------------
    // --------------------------------------------------
    private String      name;
    private Type        type;
    private Scope       enclosingScope;
    private final SourceLine sourceLine;
    private boolean     isResolved = false;

    // --------------------------------------------------
    // ------------------ construction ------------------
    // --------------------------------------------------
    public Symbol(String name, SourceLine sourceLine) {
        this(name, (Type)null, sourceLine);
    }
    

    public Symbol(String name, Type type, SourceLine sourceLine) {
        // A null or whitespace-only name throws a RuntimeException naming the concrete class.
        if(name == null || name.trim().isEmpty()) {
            throw new RuntimeException(this.getClass().getName() + ": name must not be empty");
        }
        this.name = name;
        
        // A null type leaves the field null and sets no parent link.
        if(type != null) {
            this.type = type;
            this.type.setParent(this);
        }
        
        this.sourceLine = sourceLine;
    }

    
    // --------------------------------------------------
    // ----------------------- Symbol ---------------------
    // --------------------------------------------------
    public String getName() {
        return this.name;
    }
    
    
    public void setName(String name) {
        this.name = name;
    }    
 
    
    public Type getType () {
        return this.type;
    }
    

    public void setType(Type type) {
        this.type = type;
        if(this.type != null) {
            this.type.setParent(this);
        }
    }
    
    
    public Scope getEnclosingScope () {
        return this.enclosingScope;
    }
    

    public void setEnclosingScope (Scope enclosingScope) {
        this.enclosingScope = enclosingScope;
    }
    

    public abstract void resolve(ParserStatus parserStatus);

    
    public boolean isResolved() {
        return isResolved;
    }
    
    
    protected void setResolved() {
        isResolved = true;
    }
    
    
    public SourceLine getSourceLine() {
        return this.sourceLine;
    }
    
    
    public String getTypeName() {
        // Prefers the assigned type's name, then this symbol's own name when it is itself a Type,
        // and otherwise the placeholder 'void'.
        if(this.getType() != null) {
            return this.getType().getTypeName();
        }
        if(this instanceof Type) {
            return this.getName();
        }
        //TODO: for now, return "void"
        return "void";
    }

    
    public boolean isAnonymous() {
        // True for names of the form '<...>' with no inner angle brackets, such as '<filler3>'
        // from SymbolTable.assignAnonymousName.
        return this.getName().matches(SymbolTable.ANONYMOUS_PATTERN);
    }
    
    
    @Override
    public String toString() {
        // When a type is set, its text is appended right after 'name(Class)'.
        String s = this.getName() + "(" + this.getClass().getSimpleName() + ")";
        if(this.getType()!=null) {
            s += this.getType().toString();
        }
        return s;
    }
}
