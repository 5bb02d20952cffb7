package com.elnetec.xatester.xaunit.parsers.source;

/**
 * Holds the raw lines of a file with a cursor; idx is -1 before the first getNextLine and points
 * at the last line returned afterwards.
 */
public class RawSourceFile {

    private int idx;         // index of next line - 1 (-1 is reset)
    private String[] lines;

    public int getIdx() {
        return idx;
    }

    /**
     * Reset the source file.
     */
    public void reset() {
        idx = -1;
    }

    /**
     * Check if there are more lines to be read.
     * 
     * @return true if there are more lines.
     */
    public boolean hasMoreLines() {
        // With idx at -1 and three lines, true until idx reaches 2. setLines must be called first,
        // or lines is null.
        if (idx < lines.length - 1)
            return true;
        
        return false;
    }

    public String peekLine(int index) {
        return lines[index];
    }
    
    /**
     * No bounds check: callers must test hasMoreLines first.
     */
    public String getNextLine() {
        idx++;
        
        return lines[idx];
    }
    
    /**
     * Replaces the line last returned by getNextLine; invalid while idx is -1.
     */
    public void setLine(String line) {
        lines[idx] = line;
    }

    public void setLines(String[] lines) {
        this.lines = lines;
        reset();
    }

    public int size() {
        return lines.length;
    }
}
