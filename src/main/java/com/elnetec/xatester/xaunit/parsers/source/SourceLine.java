/*
 * Holds one line of source text with its zero-based index in the file it was read from and a link
 * to that SourceFile. The text can be replaced in place or copied with clone. toString shows the
 * index as a 1-based line number.
 */
package com.elnetec.xatester.xaunit.parsers.source;

public class SourceLine {

    private final int idx;
    private String line;
    private final SourceFile sourceFile;
    
    public SourceLine(int idx, String line, SourceFile sourceFile) {
        this.idx = idx;
        this.line = line;
        this.sourceFile = sourceFile;
    }
    
    public int getIdx() {
        return idx;
    }
    
    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getSourceFileName() {
        return sourceFile.getFileName();
    }

    /**
     * Keeps the index and the owning file and swaps only the text, so messages about the copy
     * still point at the original position.
     */
    public SourceLine clone(String line) {
        return new SourceLine(getIdx(), line, this.sourceFile);
    }

    /**
     * Null text and whitespace-only text both count as empty.
     */
    public boolean isEmpty() {
        if (getLine() == null || getLine().trim().isEmpty())
            return true;
        
        return false;
    }
    
    @Override
    public String toString() {
        return "File: " + getSourceFileName() + " Line no: " + (getIdx() + 1) + " Line: '" + getLine() + "'";
    }
}
