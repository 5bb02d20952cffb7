/*
 * Extracts the pages of a Hiperstation summary report as Summary entries, each with a title, a
 * group and its body lines. parse(String) walks the lines once. A "1" page break followed by the
 * summary header opens a new Summary, and the header supplies the title and group. The next "0"
 * line is dropped, and every later line goes into the summary's body. parse(HiperstationComponent)
 * parses the result summary and then the job content, and appends the second list to the first.
 */
package com.elnetec.xatester.hiperstation.report;

import com.elnetec.xatester.hiperstation.HiperstationComponent;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;

public class HiperstationSummaryReportAnalyzer {

    public SummaryReport parse (HiperstationComponent hiperstationComponent) {
        SummaryReport report = parse(hiperstationComponent.getResultSummary());
        report.getSummaries().addAll (parse(hiperstationComponent.getResultJobContent()).getSummaries());
        return report;
    }

    public SummaryReport parse (String content) {
        SummaryReport report = new SummaryReport();
        // Adjacent newlines count as one separator, so blank lines are dropped, and null content
        // gives an empty array.
        String[] lines = StringUtils.split(Strings.nullToEmpty(content), "\n");
        if (lines == null) {
            return report;
        }
        State state = State.NONE;
        Summary summary = null;
        int lineCount = 0;
        for (String line : lines) {
            if (line.startsWith("1")) {
                // start of new page
                if (lines.length > lineCount + 1) {
                    String nextLine = lines[lineCount+1];
                    // Unlike the other analyzers, a page break before any other page keeps the
                    // current state, so in OUTPUT state the lines of the following pages still
                    // join the current summary.
                    if (nextLine.startsWith("0HIPERSTATION - SUMMARY REPORT")) {
                        state = State.SUMMARY;
                        if (summary != null) {
                            report.getSummaries().add(summary);
                        }
                        summary = new Summary();
                    }
                }
            } else if (line.startsWith("0HIPERSTATION - SUMMARY REPORT") && state == State.SUMMARY) {
                state = State.TITLE;
                // The title is everything after the header marker, trimmed; the group is empty
                // when its markers are missing.
                summary.setTitle(StringUtils.substringAfter(line, "0HIPERSTATION - SUMMARY REPORT").trim());
                String group = Strings.nullToEmpty(StringUtils.substringBetween(line, "NAME: ", " TIME:")).trim();
                summary.setGroup(group);
            } else if (line.startsWith("0") && state == State.TITLE) {
                // This "0" line is discarded; only the lines after it are collected, and "+" and
                // "0" lines are not filtered out here.
                state = State.OUTPUT;
            } else if (line.startsWith("0HIPERSTATION - SUMMARY REPORT")) {
                // A summary header met outside SUMMARY state, that is without its page break,
                // stops collection.
                state = State.NONE;
            } else {
                switch (state) {
                case NONE:
                    break;
                case OUTPUT:
                    summary.addLine(line);
                    break;
                default:
                    // A non-"0" line that arrives right after the header, in TITLE state, throws.
                    throw new UnsupportedOperationException("Line found in wrong state:" + state.name());
                }
            }
            lineCount++;
        }
        // The last summary has no page break after it, so it is stored here.
        if (summary != null) {
            report.getSummaries().add(summary);
        }
        return report;
    }

    public enum State {
        NONE, SUMMARY, TITLE, OUTPUT, OUTPUT_WITH_INPUT;
    }
}
