/*
 * Loads a source file into memory and gives parsers a cursor over its lines, with include
 * statements expanded. readSource reads the whole file, splits it into lines, lets a subclass
 * rewrite the raw lines, and then walks them. Each line goes to the subclass's include check.
 * Plain lines are kept, and an include statement's lines are turned into comments before each
 * member it names is expanded. After loading, curIdx starts at -1, and getNextLine, the peek
 * methods and the skip methods move it through the expanded list. The parent link gives the chain
 * of including files that isRecursive walks.
 */
package com.elnetec.xatester.xaunit.parsers.source;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SourceFile {
    
    private final File file;
    /**
     * The expanded lines, in the order the cursor walks them; the 10000 is only the starting
     * capacity.
     */
    private final List<SourceLine> sourceLines = new ArrayList<SourceLine>(10000);
    /**
     * Index of the line last returned; -1 means before the first line.
     */
    private int curIdx;
    
    public static enum SourceType {
        CBL,
        CPY,
        EGL,
        PLI,
        RPG,
        UNKNOWN
    }

    /**
     * The file that included this one, or null at the top; isRecursive walks this chain.
     */
    private SourceFile parent = null;
    private List<File> additionalFiles = new ArrayList<File>();
    
    public SourceFile(File file, SourceFile parent, List<File> additionalFiles) {
        this.file = file;
        this.parent = parent;
        this.additionalFiles = additionalFiles;
    }
    
    protected abstract String toComment(String sourceLine);
    
    /**
     * Returns null when the line is not an include statement. It may advance rawSourceFile to take
     * in continuation lines. Any non-null result, even an empty list, makes readSource turn every
     * consumed line into a comment.
     */
    protected abstract List<IncludeMember> checkIncludeStmnts(RawSourceFile rawSourceFile, ParserStatus parserStatus, SourceLine line);
    
    protected abstract void includeMember(IncludeMember includeMember, ParserStatus parserStatus, SourceLine line) throws IOException;

    /**
     * @param name
     * @param searchPaths
     * @param parserStatus
     * @param sourceLine
     * @return The resolved file
     */
    public abstract File resolveFile(String name, List<String> searchPaths, ParserStatus parserStatus, SourceLine sourceLine);
    
    /**
     * @return Returns the type of the source file.
     */
    public abstract SourceType getSourceType();
    
    /**
     * Read the source file.
     * 
     * @param parserStatus
     * @throws IOException
     */
    public void readSource(ParserStatus parserStatus) throws IOException {
        // A missing or unreadable file is reported to parserStatus instead of thrown, and leaves
        // the line list empty.
        if (file == null) {
            parserStatus.addError("File is null", ParserStatus.FILE_PROBLEM, null);
            return;
        }
        if (!file.canRead()) {
            parserStatus.addError("Non-existent or non-readable file: " + file.getAbsolutePath(), ParserStatus.FILE_PROBLEM, null);
            return;
        }
        // This guard is needed because Scanner.next() throws NoSuchElementException when the input
        // has no token. An empty file therefore yields no lines and no error.
        if (file.length() <= 0)
            return;

        RawSourceFile rawSourceFile = new RawSourceFile();

        Scanner scanner = null;
        try {
            // The split accepts CRLF, LF and CR endings, so "a\r\nb\rc" gives three lines;
            // String.split drops trailing empty strings.
            scanner = new Scanner(new FileInputStream(file));
            // "\\A" as delimiter reads the whole file as a single token
            rawSourceFile.setLines(scanner.useDelimiter("\\A").next().split("(\\r?\\n|\\r)"));
        } catch (IOException ex) {
            throw ex;
        } finally {
            // Closing the scanner also closes the FileInputStream it wraps.
            if (scanner != null)
                scanner.close();
        }

        // Raw preprocessing runs before the include scan, so a subclass can rewrite lines through
        // setLine before they are matched.
        preProcessRaw(rawSourceFile, parserStatus);

        readSource(rawSourceFile, parserStatus);

        curIdx = -1;
    }

    private void readSource(RawSourceFile rawSourceFile, ParserStatus parserStatus) throws IOException {
        rawSourceFile.reset();
        
        while (rawSourceFile.hasMoreLines()) {
            String sourceLine = rawSourceFile.getNextLine();
            // The start index is saved because checkIncludeStmnts may advance the raw index past a
            // statement that spans several lines.
            int memberStartIdx = rawSourceFile.getIdx();
            
            List<IncludeMember> includeMembers = checkIncludeStmnts(rawSourceFile, parserStatus, new SourceLine(memberStartIdx, sourceLine, this));

            if (includeMembers != null) {
                for (int i = memberStartIdx; i <= rawSourceFile.getIdx(); i++)
                     getSourceLines().add(new SourceLine(i, toComment(rawSourceFile.peekLine(i)), this));
                
                for (IncludeMember includeMember : includeMembers)
                    if (includeMember.getFile() != null)
                        includeMember(includeMember, parserStatus, new SourceLine(rawSourceFile.getIdx(), sourceLine, this));
            } else {
                // Plain lines keep their raw index, so getLineNo still reports the position in
                // this file after included lines are mixed in.
                getSourceLines().add(new SourceLine(rawSourceFile.getIdx(), sourceLine, this));
            }
        }
    }
    
    public List<SourceLine> getSourceLines() {
        return sourceLines;
    }
    
    /**
     * An index out of range gives a placeholder line with index -1 and null text instead of
     * throwing.
     */
    public SourceLine getSourceLine(int idx) {
        if (idx < 0 || idx >= getSourceLines().size())
            return new SourceLine(-1, null, this);

        return getSourceLines().get(idx);
    }
    
    public SourceLine getCurrentSourceLine() {
        return getSourceLine(curIdx);
    }
    
    public SourceFile getParent() {
        return parent;
    }
    
    public List<File> getAdditionalFiles() {
        return additionalFiles;
    }
    
    public void reset() {
        curIdx = -1;
    }
    
    public SourceLine peekSourceLine(int index) {
        if (index < 0 || index >= getSourceLines().size())
            return new SourceLine(-1, null, this);

        return getSourceLine(index);
    }

    /**
     * Returns "" at the end, so the pattern matchers below never receive null.
     */
    public String peekNextLine() {
        int index = curIdx + 1;
        if (index < 0 || index >= getSourceLines().size())
            return "";

        return peekSourceLine(index).getLine();
    }
    
    /**
     * No bounds check; a cursor moved past either end makes getNextLine return null and getLineNo
     * return 0.
     */
    public void skipLines(int noOfLines) {
        curIdx += noOfLines;
    }
    
    /**
     * Uses find, so a match anywhere in a line counts. The cursor stops just before the first
     * matching line, so the next getNextLine returns it; with no match it stops at the last line.
     */
    public void skipLinesUntil(Pattern pattern) {
        if (!hasMoreLines())
            return;
        
        Matcher m = pattern.matcher(peekNextLine());
        while (hasMoreLines() && !m.find()) {
            ++curIdx;
            if (hasMoreLines())
                m = pattern.matcher(peekNextLine());
        }
    }
    
    /**
     * The mirror of skipLinesUntil: it passes every following line that matches and stops before
     * the first one that does not.
     */
    public void skipLinesWhile(Pattern pattern) {
        if (!hasMoreLines())
            return;
        
        Matcher m = pattern.matcher(peekNextLine());
        while (hasMoreLines() && m.find()) {
            ++curIdx;
            if (hasMoreLines())
                m = pattern.matcher(peekNextLine());
        }
    }

    public String getNextLine() {
        ++curIdx;
        if (curIdx >= getSourceLines().size())
            return null;

        return getSourceLine(curIdx).getLine();
    }
    
    public boolean hasMoreLines() {
        if (curIdx < getSourceLines().size() -1)
            return true;
        
        return false;
    }
    
    /**
     * Converts the stored zero-based index to a 1-based line number, and returns 0 when the cursor
     * is before the start or past the end.
     */
    public int getLineNo() {
        if (curIdx < 0 || curIdx >= getSourceLines().size())
            return 0;

        return getSourceLine(curIdx).getIdx() + 1;
    }
    
    /**
     * Reports the file recorded on the current line, which may differ from this file's own name.
     */
    public String getSourceFileName() {
        if (curIdx < 0 || curIdx >= getSourceLines().size())
            return getFileName();
            
        return getSourceLine(curIdx).getSourceFileName();
    }

    public String getFileName() {
        return file.getName();
    }
    
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }
    
    public File getFile() {
        return file;
    }
    
    public int size() {
        return getSourceLines().size();
    }
    
    /**
     * Compares absolute paths against this file and then each ancestor in turn, so an include
     * cycle of any depth is detected.
     */
    public boolean isRecursive(File childfile) {
        if (childfile.getAbsolutePath().equals(file.getAbsolutePath()))
            return true;
        
        if (getParent() != null && getParent().isRecursive(childfile))
            return true;
        
        return false;
    }
    
    /**
     * Walks up from the file's directory to the first directory that holds a regular file named
     * .project; returns null if none does.
     */
    public File getProject() {
        File dir = getFile().getAbsoluteFile().getParentFile();

        while (dir != null && !new File(dir.getAbsolutePath() + "/" + ".project").isFile())
            dir = dir.getParentFile();
        
        return dir;
    }
    
    protected void preProcessRaw(RawSourceFile rawSourceFile, ParserStatus parserStatus) {
    }
    
    public void preProcessExpanded(ParserStatus parserStatus) {
    }
    
    public StringBuffer toStringBuffer() {
        int noOfLines = getSourceLines().size();
        // The capacity allows 80 characters plus a newline per line; each line is appended with
        // "\n", and null text appears as "null".
        StringBuffer sb = new StringBuffer(noOfLines * 80 + noOfLines);
        
        for (SourceLine sl : getSourceLines()) {
            sb.append(sl.getLine() + "\n");
        }
        
        return sb;
    }
    
    public void print() {
        System.out.println("*** " + getFileName() + " - start: ***");
        System.out.println(toStringBuffer().toString());
        System.out.println("*** " + getFileName() + " - end. ***");
    }
    
}
