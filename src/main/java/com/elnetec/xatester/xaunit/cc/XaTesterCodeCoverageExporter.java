/*
 * Turns a code coverage result object, reached only through reflection, into a list of
 * CodeCoverageData. exportResult walks the result's files and reads, for each file, its name,
 * percentage, test cases, hit and not-hit lines and, if asked, its source;
 * getMergedCodeCoverageData then hands back the filled list. Each exportResult call clears the
 * list first, so only the latest result is kept.
 */
package com.elnetec.xatester.xaunit.cc;

import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class XaTesterCodeCoverageExporter {
    private static final TotalTestLogger logger = TotalTestLoggerFactory.getLogger(XaTesterCodeCoverageExporter.class);
    
    /**
     * Package-visible and returned as-is by getMergedCodeCoverageData, so a caller holding it sees
     * it emptied and refilled by the next exportResult call.
     */
    List<CodeCoverageData> ccData = new ArrayList<CodeCoverageData>();
    private final boolean getSource;

    public XaTesterCodeCoverageExporter(boolean getSource) { this.getSource = getSource; }

    public void exportResult(Object result) {
        ccData.clear();
        if (result != null) {

            try {
                Object[] files = (Object[]) result.getClass().getMethod("getFiles").invoke(result);
                for (Object file : files) {
                    Object name = file.getClass().getMethod("getBaseName").invoke(file);
                    // Text inside parentheses wins, otherwise the part before the first dot:
                    // "A.B.C" gives "A" and "X(PROG)" gives "PROG".
                    String componentName = !name.toString().contains("(") ? StringUtils.substringBefore(name.toString(), ".") :
                    	StringUtils.substringBetween(name.toString(), "(", ")");
                    Object percent = file.getClass().getMethod("getPercentCoverage").invoke(file);
                    Object[] executionCount = (Object[]) file.getClass().getMethod("getTestcases").invoke(file);

                    Integer[] trueLines = (Integer[]) file.getClass().getMethod("getLines", boolean.class).invoke(file, true);
                    Integer[] falseLines = (Integer[]) file.getClass().getMethod("getLines", boolean.class).invoke(file, false);
                    // Drops from the not-hit lines one occurrence per hit line, e.g. false {3,4,5}
                    // with true {4} leaves {3,5}.
                    Integer[] nontouched = ArrayUtils.removeElements(falseLines, trueLines);
                    CodeCoverageData data = new CodeCoverageData();
                    data.setComponentName(componentName);
                    data.setCoveragePercentage((int) percent);
                    // The execution count is the number of test cases returned, not a sum of hits.
                    data.setExecutionCount(executionCount.length);
                    data.setUntouchedLines(nontouched);
                    if (getSource) {
                        InputStream stream = (InputStream) file.getClass().getMethod("getStream").invoke(file);
                        data.setSourceCode(IOUtils.toString(stream));
                    }
                    data.setHitLines(trueLines);

                    ccData.add(data);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | IOException e) {
                // Any reflective or read failure ends the loop, and entries added before it stay
                // in the list.
                logger.error("Error parsing IBM Code Coverage results", e);
            }
        }
    }
    
    public List<CodeCoverageData> getMergedCodeCoverageData() {
        return ccData;
    }
}
