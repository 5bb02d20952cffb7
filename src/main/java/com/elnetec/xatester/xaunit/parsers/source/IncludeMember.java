/*
 * Holds one include request found in a source file: the file to include, an optional list of
 * replacing phrases, and optional lines placed before and after the included text. The file and
 * phrases are fixed at construction. The pre and post lines can be set later, and the has-checks
 * count a line only when it has visible text.
 */
package com.elnetec.xatester.xaunit.parsers.source;

import java.io.File;
import java.util.List;

public class IncludeMember {
    
    private final File file;
    private final List<String> replacingPhrases;
    private SourceLine preLine;
    private SourceLine postLine;
    
    /**
     * Builds a member with no pre or post line, so both has-checks return false until a setter is
     * called.
     */
    public IncludeMember(File file, List<String> replacingPhrases) {
        this (file, replacingPhrases, null, null);
    }
    
    public IncludeMember(File file, List<String> replacingPhrases, SourceLine preLine, SourceLine postLine) {
        this.file = file;
        this.replacingPhrases = replacingPhrases;
        this.preLine = preLine;
        this.postLine = postLine;
    }

    public File getFile() {
        return file;
    }

    public List<String> getReplacingPhrases() {
        return replacingPhrases;
    }
    
    /**
     * Returns false for a null list as well as an empty one, so callers need no separate null
     * check.
     */
    public boolean hasReplacingPhrases() {
        if (replacingPhrases != null && replacingPhrases.size() > 0)
            return true;
        
        return false;
    }

    public SourceLine getPreLine() {
        return preLine;
    }

    /**
     * Returns false for a null line and also for a line whose text is null or only whitespace, as
     * judged by SourceLine.isEmpty.
     */
    public boolean hasPreLine() {
        if (preLine == null || preLine.isEmpty())
            return false;
        
        return true;
    }
    
    public void setPreLine(SourceLine line) {
        preLine = line;
    }
    
    public SourceLine getPostLine() {
        return postLine;
    }
    
    /**
     * Follows the same rule as hasPreLine: null, null text and blank text all count as absent.
     */
    public boolean hasPostLine() {
        if (postLine == null || postLine.isEmpty())
            return false;
        
        return true;
    }
    
    public void setPostLine(SourceLine line) {
        postLine = line;
    }
}
