/*
 * Provides a symbol that is also a scope, with separate tables for variables, file scopes, local
 * scopes and types, plus a variable alias table that lookups use. define attaches a symbol to this
 * scope and routes it to the table for its kind. defineQfyAliases separately pushes a symbol's
 * simple and dot-qualified names up through every enclosing scope so outer scopes can find it.
 * Each resolve method folds case as the matching is...CaseSensitive method says, checks this
 * scope's table, then asks the enclosing scope, and gives null past the outermost scope. resolve
 * visits the scope's own type and then each child table once.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ScopedSymbol extends Symbol implements Scope {
    // --------------------------------------------------
    // ------------------- member data ------------------
    // --------------------------------------------------
    private final Map<String, VariableSymbol> variables       = new LinkedHashMap<>();
    /**
     * Maps every name that resolves to a variable from here, including qualified names pushed up
     * from inner scopes; a null value marks an ambiguous name, which resolveVariable treats as
     * absent and searches outward.
     */
    private final Map<String, VariableSymbol> variableAliases = new HashMap<>();
    /**
     * These tables are keyed by the case-folded name and are LinkedHashMaps, so definition order
     * fixes the order used by resolve, getVariable and toString.
     */
    private final Map<String, FileScope>      fileScopes      = new LinkedHashMap<>();
    private final Map<String, LocalScope>     localScopes     = new LinkedHashMap<>();
    private final Map<String, Type>           types           = new LinkedHashMap<>();

    // --------------------------------------------------
    // ------------------ construction ------------------
    // --------------------------------------------------
    public ScopedSymbol (String name, SourceLine sourceLine) {
        super (name, sourceLine);
    }


    public ScopedSymbol (String name, Type type, SourceLine sourceLine) {
        super (name, type, sourceLine);
    }


    // --------------------------------------------------
    // ----------------------- Scope ---------------------
    // --------------------------------------------------
    public boolean isVariableCaseSensitive () {
        // Variable, local-scope and type names are lower-cased before storing or lookup, so
        // 'Total' and 'TOTAL' share one entry; file-scope names keep their case. Subclasses may
        // override these methods to change the rule.
        return false;
    }


    public boolean isFileNameCaseSensitive () {
        return true;
    }


    public boolean isLocalNameCaseSensitive () {
        return false;
    }


    public boolean isTypeCaseSensitive () {
        return false;
    }


    @Override
    public String getScopeName () {
        return this.getName();
    }


    @Override
    public Scope getFileScope () {
        // Walks outward through enclosing scopes until one is a FileScope; returns null if the
        // chain ends without one.
        if (this instanceof FileScope) {
            return this;
        }
        if (null != this.getEnclosingScope ()) {
            return this.getEnclosingScope ().getFileScope ();
        }
        return null;
    }


    public Map<String, VariableSymbol> getVariables () {
        return this.variables;
    }


    @Override
    public Collection<VariableSymbol> getVariableCollection () {
        return this.variables.values ();
    }


    public VariableSymbol getVariable (int n) {
        // Indexes variables in definition order, so n=0 is the first one defined here; returns
        // null only when none exist, and an n outside 0..size-1 throws
        // ArrayIndexOutOfBoundsException.
        if (this.getVariables ().size () < 1) {
            return null;
        }
        return this.getVariableCollection ().toArray (
                                                      new VariableSymbol[this
                                                              .getVariableCollection ().size ()])[n];
    }


    public Map<String, VariableSymbol> getVariableAliases () {
        return this.variableAliases;
    }


    public Collection<FileScope> getFileScopeCollection () {
        return this.fileScopes.values ();
    }


    public Collection<LocalScope> getLocalScopeCollection () {
        return this.localScopes.values ();
    }


    public Collection<Type> getTypeCollection () {
        return this.types.values ();
    }


    @Override
    public boolean define (Symbol symbol, ParserStatus parserStatus) {
        // The enclosing scope must be set before the alias step, because defineAlias(String,
        // VariableSymbol) compares it with this scope to let a variable defined here replace an
        // alias pushed up from an inner scope.
        symbol.setEnclosingScope (this);

        if (symbol instanceof VariableSymbol) {
            return this.define (symbol.getName (), (VariableSymbol)symbol, parserStatus);
        } else if (symbol instanceof FileScope) {
            // File scopes, local scopes and types go straight to their own table; a duplicate name
            // returns false without reporting an error, unlike a duplicate variable.
            return this.defineAlias (symbol.getName (), (FileScope)symbol);
        } else if (symbol instanceof LocalScope) {
            return this.defineAlias (symbol.getName (), (LocalScope)symbol);
        } else if (symbol instanceof Type) {
            return this.defineAlias (symbol.getName (), (Type)symbol);
        }
        // can't handle this type of Symbol
        parserStatus.addError (
                               "Unable to define "
                                       + symbol.getClass ().getSimpleName () + " named '"
                                       + symbol.getName () + "' in "
                                       + this.getClass ().getSimpleName () + " named '"
                                       + this.getName () + "'.", ParserStatus.DEFINE_SYMBOL_PROBLEM,
                               symbol.getSourceLine ());
        return false;

    }


    protected boolean define (String name, VariableSymbol symbol, ParserStatus parserStatus) {
        // Folding here as well as in the alias step keeps the duplicate check and the variables
        // table on the same key.
        if (!this.isVariableCaseSensitive ()) {
            name = name.toLowerCase ();
        }
        if (this.variables.containsKey (name)) {
            parserStatus.addError ("Attempt to define "
                                           + symbol.getClass ().getSimpleName ()
                                           + " named '"
                                           + symbol.getName ()
                                           + "' in "
                                           + this.getClass ().getSimpleName ()
                                           + " named '"
                                           + this.getName ()
                                           + "' twice.", ParserStatus.DEFINE_SYMBOL_PROBLEM,
                                   symbol.getSourceLine ());
            return false;
        }

        // The variable goes into the variables table first, then the alias table; the value
        // returned comes from the alias step.
        this.variables.put (name, symbol);
        return this.defineAlias (name, symbol);
    }


    @Override
    public boolean defineAlias (String name, Symbol symbol) {

        // Dispatches on the symbol's runtime kind to the matching private overload; any other kind
        // is not stored and gives false.
        if (symbol instanceof VariableSymbol) {
            return this.defineAlias (name, (VariableSymbol)symbol);
        } else if (symbol instanceof FileScope) {
            return this.defineAlias (name, (FileScope)symbol);
        } else if (symbol instanceof LocalScope) {
            return this.defineAlias (name, (LocalScope)symbol);
        } else if (symbol instanceof Type) {
            return this.defineAlias (name, (Type)symbol);
        }
        return false;
    }


    private boolean defineAlias (String name, VariableSymbol symbol) {
        if (!this.isVariableCaseSensitive ()) {
            name = name.toLowerCase ();
        }
        if (!this.variableAliases.containsKey (name)) {
            // the name is not already defined in this singleScope
            this.variableAliases.put (name, symbol);
            return true;
        }
        // alias already exists. If it belongs to this singleScope, keep it.
        // Otherwise, overwrite it here if the symbol being defined belongs to
        // this singleScope
        Symbol current = this.variableAliases.get (name);
        // Example: inner structs S1 and S2 each push alias 'x' up here. S1's x is stored; for S2's
        // x the current entry belongs to S1 and S2's x does not belong here, so the entry becomes
        // null and lookups of 'x' from here go to the enclosing scope. A variable later defined
        // directly here still replaces that null entry.
        if ((null != current) && (current.getEnclosingScope () == this)) {
            // name already defined in this singleScope
            return false;
        } else if (symbol.getEnclosingScope () == this) {
            // the name is already defined in an enclosing singleScope, but this
            // is not
            // ambiguous since we want to defined it in the inner singleScope
            this.variableAliases.put (name, symbol);
            return true;
        }
        // this is an ambiguous alias
        // mark it as such by nulling out the value
        this.variableAliases.put (name, null);
        return false;
    }


    private boolean defineAlias (String name, FileScope fileScope) {
        if (!this.isFileNameCaseSensitive ()) {
            name = name.toLowerCase ();
        }
        // A repeated name keeps the first entry and returns false, so these kinds have no
        // ambiguity marker.
        if (this.fileScopes.containsKey (name)) {
            // already defined
            return false;
        }
        this.fileScopes.put (name, fileScope);
        return true;
    }


    private boolean defineAlias (String name, LocalScope localScope) {
        if (!this.isLocalNameCaseSensitive ()) {
            name = name.toLowerCase ();
        }
        if (this.localScopes.containsKey (name)) {
            // already defined
            return false;
        }
        this.localScopes.put (name, localScope);
        return true;
    }


    private boolean defineAlias (String name, Type type) {
        if (!this.isTypeCaseSensitive ()) {
            name = name.toLowerCase ();
        }
        if (this.types.containsKey (name)) {
            // already defined
            return false;
        }
        this.types.put (name, type);
        return true;
    }


    @Override
    public void defineQfyAliases (List<String> names, Symbol symbol) {
        // Registers the simple name and every dot-qualified form built from the scope names
        // gathered so far, then appends this scope's name and recurses outward. Example: x defined
        // in B, B inside A, A inside G: A gets 'x' and 'B.x', G gets 'x', 'B.x' and 'A.B.x'.
        String alias = names.get (0);
        this.defineAlias (alias, symbol);
        for (int n = 1; n < names.size (); n++) {
            // Each pass prefixes the next gathered scope name: with names [x, B, A] the aliases
            // are x, B.x, A.B.x.
            alias = names.get (n) + "." + alias;
            this.defineAlias (alias, symbol);
        }
        if (this.getEnclosingScope () == null) {
            return;
        }
        // The caller's list is extended in place, so it must be modifiable.
        names.add (this.getName ());
        this.getEnclosingScope ().defineQfyAliases (names, symbol);
    }


    @Override
    public void defineQfyAliases (String name, Symbol symbol) {
        if (this.getEnclosingScope () == null) {
            return;
        }
        // Starts at the enclosing scope because the defining scope already holds the simple name
        // through define; a scope with no enclosing scope registers nothing.
        List<String> names = new ArrayList<> ();
        names.add (name);
        names.add (this.getName ());

        this.getEnclosingScope ().defineQfyAliases (names, symbol);
    }


    public boolean unDefine (VariableSymbol symbol) {
        // Always lower-cases the name and removes it from this scope's variables and alias tables
        // only; aliases registered in enclosing scopes are left as they are. Returns true only if
        // a variable entry was removed.
        String name = symbol.getName ().toLowerCase ();
        this.variableAliases.remove (name);
        if (this.variables.remove (name) != null) {
            return true;
        }
        return false;
    }


    @Override
    public VariableSymbol resolveVariable (String name) {
        if (!this.isVariableCaseSensitive ()) {
            name = name.toLowerCase ();
        }
        // Reads the alias table rather than the variables table, so qualified names pushed up from
        // inner scopes resolve here; a missing or null entry falls through to the enclosing scope.
        VariableSymbol symbol = this.getVariableAliases ().get (name);
        if (symbol != null) {
            return symbol;
        }
        if (this.getEnclosingScope () != null) {
            return this.getEnclosingScope ().resolveVariable (name);
        }
        return null;
    }


    @Override
    public FileScope resolveFileScope (String name) {
        if (!this.isFileNameCaseSensitive ()) {
            name = name.toLowerCase ();
        }

        FileScope scope = this.fileScopes.get (name);
        if (scope != null) {
            return scope;
        }
        if (this.getEnclosingScope () != null) {
            return this.getEnclosingScope ().resolveFileScope (name);
        }
        return null;
    }


    @Override
    public LocalScope resolveLocalScope (String name) {
        if (!this.isLocalNameCaseSensitive ()) {
            name = name.toLowerCase ();
        }

        LocalScope scope = this.localScopes.get (name);
        if (scope != null) {
            return scope;
        }
        if (this.getEnclosingScope () != null) {
            return this.getEnclosingScope ().resolveLocalScope (name);
        }
        return null;
    }


    @Override
    public Type resolveType (String name) {
        if (!this.isTypeCaseSensitive ()) {
            name = name.toLowerCase ();
        }

        Type type = this.types.get (name);
        if (type != null) {
            return type;
        }
        if (this.getEnclosingScope () != null) {
            return this.getEnclosingScope ().resolveType (name);
        }
        return null;
    }


    @Override
    public void resolve (ParserStatus parserStatus) {
        // Returns at once when already resolved, so repeated calls do no work.
        if (this.isResolved ()) {
            return;
        }
        // resolve singleScope type if needed
        if (this.getType () instanceof Symbol) {
            ((Symbol)this.getType ()).resolve (parserStatus);
        }

        // resolve file scopes and local scopes
        for (final FileScope child : this.getFileScopeCollection ()) {
            // Children resolve in this order: file scopes, local scopes, variables, then types;
            // the flag is set only after all of them finish.
            child.resolve (parserStatus);
        }
        for (final LocalScope child : this.getLocalScopeCollection ()) {
            child.resolve (parserStatus);
        }

        // resolve variables in this singleScope
        for (final VariableSymbol child : this.getVariableCollection ()) {
            child.resolve (parserStatus);
        }

        // resolve any types in this singleScope
        for (final Type child : this.getTypeCollection ()) {
            // Type is an interface, so only implementations that are also Symbols can be resolved.
            if (child instanceof Symbol) {
                ((Symbol)child).resolve (parserStatus);
            }
        }
        this.setResolved ();
    }


    @Override
    public String toString () {
        // Appends each non-empty table in Map.toString form, '{key=value, ...}', after the
        // symbol's own text; SymbolTable.toStringTree relies on that form when it strips keys and
        // indents by braces.
        final StringBuffer sb = new StringBuffer (2048);
        sb.append (super.toString ());
        if (this.fileScopes.size () > 0) {
            sb.append (this.fileScopes.toString ());
        }
        if (this.variables.size () > 0) {
            sb.append (this.variables.toString ());
        }
        if (this.localScopes.size () > 0) {
            sb.append (this.localScopes.toString ());
        }
        if (this.types.size () > 0) {
            sb.append (this.types.toString ());
        }
        return sb.toString ();
    }
}
