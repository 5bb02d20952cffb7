/*
 * Turns the text of a Hiperstation transaction journal into ScreenCompare entries, one per journal
 * page. Each entry holds the output screen as actual and the user input merged with the previous
 * output as expected. parse(String) walks the lines once with a State machine. A "1" page break
 * opens an entry when the next line is the journal header, and that header gives the title, group
 * and terminal id. The next "0" line gives the screen title, script and screen id, and the one
 * after it switches body lines from actual to expected. parse(HiperstationComponent) parses the
 * result journal and then the job content, and appends the second list to the first.
 */
package com.elnetec.xatester.hiperstation.report;

import com.elnetec.xatester.hiperstation.HiperstationComponent;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;

public class HiperstationJournalReportAnalyzer {

    public JournalReport parse (HiperstationComponent hiperstationComponent) {
        JournalReport report = parse (hiperstationComponent.getResultJournal());
        report.getScreens().addAll (parse(hiperstationComponent.getResultJobContent()).getScreens());
        return report;
    }

    public JournalReport parse (String content) {
        JournalReport report = new JournalReport();
        // StringUtils.split treats adjacent newlines as one separator, so blank lines are dropped,
        // and null content yields an empty array.
        String[] lines = StringUtils.split(Strings.nullToEmpty(content), "\n");
        if (lines == null) {
            return report;
        }
        State state = State.NONE;
        ScreenCompare screenCompare = null;
        int lineCount = 0;
        for (String line : lines) {
            // Only the line after a "1" page break decides whether a new entry starts, and a "1"
            // on the last line changes nothing.
            if (line.startsWith("1")) {
                // start of new page
                if (lines.length > lineCount + 1) {
                    String nextLine = lines[lineCount + 1];
                    if (nextLine.startsWith("0TRANSACTION JOURNAL")) {
                        state = State.SCREEN;
                        if (screenCompare != null) {
                            // The previous entry is stored only once the next journal page starts.
                            report.getScreens().add(screenCompare);
                        }
                        screenCompare = new ScreenCompare();
                    } else {
                        // Non-journal pages stop collection until the next journal page break.
                        state = State.NONE;
                    }
                }
            } else if (line.startsWith("0TRANSACTION JOURNAL") && state == State.SCREEN) {
                state = State.TITLE;
                // The title is everything after the header marker, trimmed; group and terminal
                // fall back to empty when their markers are missing.
                screenCompare.setTitle(StringUtils.substringAfter(line, "0TRANSACTION JOURNAL").trim());
                String group = Strings.nullToEmpty(StringUtils.substringBetween(line, "NAME: ", " TIME:")).trim();
                String terminalId = Strings.nullToEmpty(StringUtils.substringBetween(line, "TERMINAL ID:", " TPF")).trim();
                
                screenCompare.setGroup (group);
                screenCompare.setTerminalId (terminalId);
            } else if (line.startsWith("0") && state == State.TITLE) {
                state = State.OUTPUT;
                String title = Strings.nullToEmpty(StringUtils.substringBetween(line, "OUTPUT SCREEN ", "RESPONSE TIME:")).trim();
                // Here the script ends at "RESPONSE TIME" rather than at "DATASET" as in the
                // compare report.
                String script = Strings.nullToEmpty(StringUtils.substringBetween(line, "SCRIPT: ", "RESPONSE TIME")).trim();
                String screenId  = Strings.nullToEmpty(StringUtils.substringBetween(line, "0OUTPUT SCREEN IMAGE #:", " SCRIPT:")).trim();
                screenCompare.getActual ().setTitle(title);
                screenCompare.setScript (script);
                screenCompare.setScreenId (screenId);
            } else if (line.startsWith("0") && state == State.OUTPUT) {
                // Later "0" lines fall through to the else branch and are added to the expected
                // screen.
                state = State.OUTPUT_WITH_INPUT;
                String title = Strings.nullToEmpty(StringUtils.substringBetween(line, "USER INPUT AND PREVIOUS OUTPUT MERGED ", "RESPONSE TIME:")).trim();
                screenCompare.getExpected().setTitle(title);
            } else if (line.startsWith("+")) {
                // '+' lines are skipped
            } else if (line.startsWith(" ATTENTION IDENTIFIER:")) {
                // Unlike the compare analyzer, this keeps the attention identifier in any state;
                // for example " ATTENTION IDENTIFIER: ENTER ELAPSED TIME" gives "ENTER", and a
                // later such line on the same page overwrites it.
                String aidKey =  Strings.nullToEmpty(StringUtils.substringBetween(line, "ATTENTION IDENTIFIER:", "ELAPSED TIME")).trim();
                screenCompare.setAidKey(aidKey);
            } else if (line.startsWith("0HIPERSTATION - SUMMARY REPORT")) {
                // Reaching the summary report stops collection even without a preceding page
                // break.
                state = State.NONE;
            } else {
                switch (state) {
                case NONE:
                    break;
                case OUTPUT:
                    screenCompare.getActual().addLine(line);
                    break;
                case OUTPUT_WITH_INPUT:
                    screenCompare.getExpected().addLine(line);
                    break;
                default:
                    // A body line that arrives in SCREEN or TITLE state, before the header lines,
                    // aborts parsing with this exception.
                    throw new UnsupportedOperationException("Line found in wrong state:" + state.name());
                }
            }
            lineCount++;
        }
        // The last entry has no following page break, so it is stored here.
        if (screenCompare != null) {
            report.getScreens().add(screenCompare);
        }
        return report;
    }

    public enum State {
        NONE, SCREEN, TITLE, OUTPUT, OUTPUT_WITH_INPUT;
    }
}
