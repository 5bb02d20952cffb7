/*
 * Holds the ScreenCompare entries that HiperstationCompareReportAnalyzer collects, in the order
 * they are appended.
 */
package com.elnetec.xatester.hiperstation.report;

import java.util.ArrayList;
import java.util.List;

public class CompareReport {

    private List<ScreenCompare> screenCompares = new ArrayList<>();

    public List<ScreenCompare> getScreenCompares () {
        return screenCompares;
    }

}
