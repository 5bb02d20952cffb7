/*
 * Holds the Summary entries that HiperstationSummaryReportAnalyzer collects, one for each summary
 * report page.
 */
package com.elnetec.xatester.hiperstation.report;

import java.util.ArrayList;
import java.util.List;

public class SummaryReport {

    private List<Summary> summaries = new ArrayList<>();

    public List<Summary> getSummaries () {
        return summaries;
    }
}
