/*
 * Generates placeholder names for anonymous, duplicated or unknown items from one shared counter,
 * holds the global scope at the root of the scope tree, and turns that tree's toString text into
 * an indented listing. Subclasses supply type-system setup and resolution.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceFile;

public abstract class SymbolTable {
    // --------------------------------------------------
    // ------------------- constants --------------------
    // --------------------------------------------------
    public static final String RETURN_NAME = "return"; 
    public static final String UNKNOWN_NAME = "unknown"; 
    public static final String ANONYMOUS_NAME = "filler"; 
    public static final String ANONYMOUS_FORMAT = "<%s>";
    public static final String ANONYMOUS_PATTERN = "^<[^<>]+>$";

    // --------------------------------------------------
    // ------------------- member data ------------------
    // --------------------------------------------------
    public int anonymousNameCnt = 0;
    private GlobalScope globalSingleSpace;

    
    // --------------------------------------------------
    // ------------------ public methods ----------------
    // --------------------------------------------------
    public String assignAnonymousName() {
        this.anonymousNameCnt++;
        return String.format(ANONYMOUS_FORMAT, ANONYMOUS_NAME + anonymousNameCnt);
    }

    
    /**
     * Appends the counter to the given name, so 'total' becomes '<total3>' on the third call; the
     * result matches ANONYMOUS_PATTERN if the given name has no angle brackets.
     */
    public String assignUniqueName(String nonUniqueName) {
        this.anonymousNameCnt++;
        return String.format(ANONYMOUS_FORMAT, nonUniqueName + anonymousNameCnt);
    }

    
    public String assignUnknownName() {
        this.anonymousNameCnt++;
        return String.format(ANONYMOUS_FORMAT, UNKNOWN_NAME + anonymousNameCnt);
    }
    
    
    public GlobalScope getGlobalScope() {
        return this.globalSingleSpace;
    }

    
    public void setGlobalScope(GlobalScope globalSingleSpace) {
        this.globalSingleSpace = globalSingleSpace;
    }

    
    public abstract void initTypeSystem(SourceFile sourceFile);
        
    
    public abstract void resolve(ParserStatus parserStatus);


    @Override
    public String toString() {
        // Expects a global scope to have been set, since it calls toString on it.
        return this.getClass().getSimpleName() + "{" + this.getGlobalScope().toString() + "}";
    }

    
    public String toStringTree() {
        // strip the map keys ("key=") and indent by brace nesting
        String s = this.toString().replaceAll("[^ ,{}()<>=]+=", "");
        // The regex removes any run of characters other than space, comma, braces, parentheses,
        // angle brackets and '=' that ends in '=', so '{x=x(VariableSymbol)}' becomes
        // '{x(VariableSymbol)}'.
        int level = 0;
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            switch(ch) {
                // A comma starts a new line at the current depth and drops one following space;
                // '{' opens a deeper level and '}' closes one. Example: 'G{a, b}' becomes 'G {', '
                // a,', '  b', '}' on four lines.
                case ',':
                    sb.append(ch);
                    sb.append("\n");
                    sb.append(getIndent(level));
                    if((i<(s.length()-1)) && (s.charAt(i+1)==' ')) {
                        i++;
                    }
                    break;
                case '{':
                    sb.append(' ');
                    sb.append(ch);
                    sb.append("\n");
                    level++;
                    sb.append(getIndent(level));
                    break;
                case '}':
                    sb.append("\n");
                    level--;
                    sb.append(getIndent(level));
                    sb.append(ch);
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }


    /**
     * Two spaces per level; zero or a negative level gives an empty string.
     */
    private String getIndent(int level) {
        StringBuilder sb = new StringBuilder(32);
        for(int i=0; i<level; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }
}
