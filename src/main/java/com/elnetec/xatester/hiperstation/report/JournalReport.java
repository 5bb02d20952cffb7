/*
 * Holds the ScreenCompare entries that HiperstationJournalReportAnalyzer collects, one for each
 * journal page.
 */
package com.elnetec.xatester.hiperstation.report;

import java.util.ArrayList;
import java.util.List;

public class JournalReport {

    private List<ScreenCompare> screens = new ArrayList<>();

    public List<ScreenCompare> getScreens () {
        return screens;
    }
}
