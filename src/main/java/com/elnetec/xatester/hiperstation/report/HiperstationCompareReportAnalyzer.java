/*
 * Turns the text of a Hiperstation compare report into ScreenCompare entries, pairing each page's
 * actual received screen with its expected screen. parse(String) walks the lines once with a State
 * machine. A page break starting with "1" opens an entry only when the following line is a
 * transaction miscompare or comparison log header. After that, successive "0" lines supply the
 * group and terminal, then the title, script and screen id, and then switch body lines from the
 * actual to the expected screen. parse(HiperstationComponent) runs this over the result report and
 * then the job content, and appends the second list to the first.
 */
package com.elnetec.xatester.hiperstation.report;

import com.elnetec.xatester.hiperstation.HiperstationComponent;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;

public class HiperstationCompareReportAnalyzer {

    public CompareReport parse (HiperstationComponent hiperstationComponent) {
        CompareReport report = parse(hiperstationComponent.getResultReport());
        report.getScreenCompares().addAll(parse(hiperstationComponent.getResultJobContent()).getScreenCompares());
        return report;
    }

    public CompareReport parse (String content) {
        CompareReport report = new CompareReport();
        // StringUtils.split treats adjacent newlines as one separator, so blank lines never reach
        // the loop, and null content becomes an empty array.
        String[] lines = StringUtils.split(Strings.nullToEmpty(content), "\n");
        if (lines == null) {
            return report;
        }
        State state = State.NONE;
        ScreenCompare screenCompare = null;
        // Index of the current line, kept so a page break can peek at the line after it.
        int lineCount = 0;
        for (String line : lines) {
            // Only the line after a "1" page break decides whether a new entry starts, and a "1"
            // on the very last line changes nothing.
            if (line.startsWith("1")) {
                // start of new page
                if (lines.length > lineCount + 1) {
                    String nextLine = lines[lineCount+1];
                    if (nextLine.startsWith("0TRANSACTION MISCOMPARE") || nextLine.startsWith("0TRANSACTION COMPARISON LOG")) {
                        state = State.SCREEN;
                        // The previous entry is stored only when the next one begins, because its
                        // expected lines run until the page ends.
                        if (screenCompare != null) {
                            report.getScreenCompares().add(screenCompare);
                        }
                        screenCompare = new ScreenCompare();
                    } else {
                        // Any other page, such as the summary, stops collection until a matching
                        // page break.
                        state = State.NONE;
                    }
                }
            } else if (line.startsWith("0") && state == State.SCREEN) {
                // The first "0" line after the page break is the header line itself, and it
                // carries the group and the terminal id.
                state = State.TITLE;
                // A missing marker makes substringBetween return null, so the field falls back to
                // empty; for example "NAME: A1 TIME:" yields group "A1".
                String group = Strings.nullToEmpty(StringUtils.substringBetween(line, "NAME: ", " TIME:")).trim();
                String terminalId = Strings.nullToEmpty(StringUtils.substringBetween(line, "TERMINAL ID:", " TPF")).trim();
                
                screenCompare.setGroup (group);
                screenCompare.setTerminalId (terminalId);
            } else if (line.startsWith("0") && state == State.TITLE) {
                state = State.ACTUAL;
                String title = Strings.nullToEmpty(StringUtils.substringBetween(line, "ACTUAL RECEIVED ", "RESPONSE TIME:")).trim();
                String script = Strings.nullToEmpty(StringUtils.substringBetween(line, "SCRIPT: ", "DATASET")).trim();
                // The screen id is found only when the line begins exactly with the "0ACTUAL
                // RECEIVED SCREEN #:" prefix.
                String screenId = Strings.nullToEmpty(StringUtils.substringBetween(line, "0ACTUAL RECEIVED SCREEN #:", " SCRIPT:")).trim();
                
                screenCompare.getActual ().setTitle (title);
                screenCompare.setScript (script);
                screenCompare.setScreenId (screenId);
            } else if (line.startsWith("0") && state == State.ACTUAL) {
                // This "0" line ends the actual screen; any later "0" lines fall through to the
                // else branch and are added to the expected screen.
                state = State.EXPECTED;
                String title = Strings.nullToEmpty(StringUtils.substringBetween(line, "EXPECTED ", "RESPONSE TIME:")).trim();
                screenCompare.getExpected ().setTitle (title);
            } else if (line.startsWith("+")) {
                // '+' lines are skipped
            } else if (line.startsWith(" ATTENTION IDENTIFIER:")) {
                // attention identifier lines are skipped
            } else if (line.startsWith("0HIPERSTATION - SUMMARY REPORT")) {
                // Reaching the summary report stops collection even when no page break precedes
                // it.
                state = State.NONE;
            } else {
                switch (state) {
                case NONE:
                    break;
                case ACTUAL:
                    screenCompare.getActual ().addLine (line);
                    break;
                case EXPECTED:
                    screenCompare.getExpected().addLine (line);
                    break;
                default:
                    // A body line that arrives in SCREEN or TITLE state, before both header lines
                    // were seen, aborts parsing with this exception.
                    throw new UnsupportedOperationException("Line found in wrong state:" + state.name());
                }
            }
            lineCount++;
        }
        // The last entry has no page break after it, so it is stored here.
        if (screenCompare != null) {
            report.getScreenCompares().add(screenCompare);
        }
        return report;
    }

    public enum State {
        NONE, SCREEN, TITLE, ACTUAL, EXPECTED;
    }
}
