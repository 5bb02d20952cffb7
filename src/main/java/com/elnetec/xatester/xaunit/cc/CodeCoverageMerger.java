package com.elnetec.xatester.xaunit.cc;

import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.IOUtils;

/**
 * Merges IBM Code Coverage result files by loading the IBM results API reflectively at run time,
 * then folds per-component data together. The loaded jar and environment are held in static
 * fields, so concurrent merges share and overwrite them.
 */
public class CodeCoverageMerger {
    private static final TotalTestLogger logger = TotalTestLoggerFactory.getLogger(CodeCoverageMerger.class);
    
    private static final String JAR_FILE_EXT = ".jar";
    private static final String JAR_NAME = "com.ibm.debug.pdt.codecoverage.core.results";
    private static final String EMBEDDED_JAR = "ccapi";
    private static final String CLASS_NAME = "com.ibm.debug.pdt.codecoverage.core.results.CCResultsFactory";
    private static File ccapi;
    private static IEnvironment environment;
    
    /**
     * Merges the cc result files passed in.
     * @param files the code coverage files to merge
     * @return A list of data from the results
     */
    public static List<CodeCoverageData> mergeFiles(final List<File> files, IEnvironment env) {
        return mergeFiles(files, false, env);
    }
    
    /**
     * Dynamically load the IBM Code Coverage jar and classes
     * @return The ClassLoader containing all the IBM Code Coverage jar contents
     */
    private static synchronized ClassLoader getClassLoader() {
        try {
            File ccDir = new File(environment.getCCJarDir());
            Collection<File> files = FileUtils.listFiles(ccDir, new String[] {StringUtils.removeStart(JAR_FILE_EXT, ".")}, false);
            File ccDriverPath = null;
            for (File file : files) {
                if (file.getName().contains(JAR_NAME)) {
                    // If multiple results driver jars are present, select the most current version
                    if (ccDriverPath != null) {
                        // Version comparison reads the two characters after the first underscore
                        // and drops any dot, so "_9.1" gives 9 and "_10.2" gives 10. Only the
                        // leading digits are compared; on a tie the later file in the listing
                        // wins.
                        int currentVersionIdx = ccDriverPath.getName().indexOf("_") + 1;
                        String currentVersion = StringUtils.substring(ccDriverPath.getName(), currentVersionIdx, currentVersionIdx + 2)
                                .replace(".", "");
                        int newVersionIdx = file.getName().indexOf("_") + 1;
                        String newVersion = StringUtils.substring(file.getName(), newVersionIdx, newVersionIdx + 2)
                                .replace(".", "");
                        if (Integer.parseInt(currentVersion) > Integer.parseInt(newVersion)) {
                            continue;
                        }
                    }
                    ccDriverPath = file;
                }
            }
            
            List<URL> urls = new ArrayList<URL>();

            // If no file name contains JAR_NAME, ccDriverPath is still null here and the resulting
            // exception is caught below, making this method return null.
            JarFile jar = new JarFile(ccDriverPath.getPath());
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                // The API jar is nested inside the driver jar; it is copied to a temp file because
                // URLClassLoader cannot load a jar from within another jar.
                if (jarEntry.getName().contains(EMBEDDED_JAR + JAR_FILE_EXT)) {
                    InputStream is = jar.getInputStream(jarEntry);
                    // Each match overwrites the ccapi field, so only the last extracted temp file
                    // is deleted later by mergeFiles.
                    ccapi = File.createTempFile(EMBEDDED_JAR, JAR_FILE_EXT);
                    Files.write(ccapi.toPath(), IOUtils.toByteArray(is), StandardOpenOption.WRITE);
                    urls.add(ccapi.toURI().toURL());
                }
            }
            
            return URLClassLoader.newInstance(urls.toArray(new URL[] {}));

        } catch (Exception e) {
            logger.error("Unable to load the IBM Code Coverage jar defined: " + environment.getCCJarDir());
        }

        return null;

    }

    /**
     * Dynamically load a class from the given class name
     * @param clazzName The fully qualified class name that needs to be loaded
     * @return The class defined by clazzName, otherwise null
     */
    @SuppressWarnings("unchecked")
    public static <T> T loadClass(final String clazzName) {
        try {
            // Initializes the class with a fresh class loader on every call, so each merge
            // re-extracts the embedded jar. A null loader from getClassLoader makes forName use
            // the bootstrap loader, which fails and yields null.
            Class<?> clazz = Class.forName(clazzName, true, getClassLoader());
            return (T)clazz;
        }
        catch (ClassNotFoundException | IllegalArgumentException | SecurityException ex) {  }
        
        return null;
    }
    
    /**
     * Merges the cc result files passed in, using the IBM Code Coverage jars found in the
     * environment's code coverage jar directory.
     * 
     * @param files the code coverage files to merge
     * @param getSource Whether or not to get the source from the file
     * @return A list of data from the results
     */
    public static List<CodeCoverageData> mergeFiles(final List<File> files, boolean getSource, final IEnvironment env) {
        // Must be set before loadClass, since getClassLoader reads the static environment field.
        environment = env;
        XaTesterCodeCoverageExporter exporter = new XaTesterCodeCoverageExporter(getSource);
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = files.get(i).getPath();
        
        Class<?> factory = loadClass(CLASS_NAME);
        Object results = null;
        if (factory != null) {
            try {
                Method getInstanceMethod = factory.getMethod("getInstance");
                Object factoryInstance = getInstanceMethod.invoke(null);
                Method createResultMethod = factoryInstance.getClass().getMethod("createResult", String[].class);
                // The paths array is wrapped in Object[] so reflection passes it as the single
                // String[] argument instead of spreading it as varargs.
                results = createResultMethod.invoke(factoryInstance, new Object[] { paths });
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        
        // Deleted before the export; results are expected to be held in memory by now, as only the
        // temp jar is removed.
        if (ccapi != null) ccapi.delete();
        // A null results object (class not found or reflective call failed) produces an empty
        // list, not an error.
        exporter.exportResult(results);
        return exporter.getMergedCodeCoverageData();
    }
    
    /**
     * Takes all the code coverage data passed in and merges the component data
     * @param datas input list of code coverage data
     * @return the merged data
     */
    public static List<CodeCoverageData> merge(List<CodeCoverageData> datas) {
        Map<String, List<CodeCoverageData>> map = new HashMap<String, List<CodeCoverageData>>();
        for (CodeCoverageData data : datas) {
            if (!map.containsKey(data.getComponentName())) {
                map.put(data.getComponentName(), new ArrayList<CodeCoverageData>());
            }
            map.get(data.getComponentName()).add(data);
        }
        
        List<CodeCoverageData> result = new ArrayList<CodeCoverageData>();
        for (Map.Entry<String, List<CodeCoverageData>> entry : map.entrySet()) {
            // Lines are unioned across all entries for a component; any line hit in one entry is
            // removed from the untouched set, so it counts as covered overall.
            Set<Integer> hitLines = new HashSet<Integer>();
            Set<Integer> untouchedLines = new HashSet<Integer>();
            int count = 0;
            for (CodeCoverageData codeCoverageData : entry.getValue()) {
                hitLines.addAll(Lists.newArrayList(codeCoverageData.getHitLines()));
                untouchedLines.addAll(Lists.newArrayList(codeCoverageData.getUntouchedLines()));
                count += codeCoverageData.getExecutionCount();
            }
            untouchedLines.removeAll(hitLines);
            // Percentage is recomputed from the merged line sets rather than averaged: 3 hit and 1
            // untouched gives 75.
            int percentage = calculateCCPercentage(hitLines.size(), hitLines.size() + untouchedLines.size());
            
            CodeCoverageData merged = new CodeCoverageData();
            merged.setComponentName(entry.getKey());
            merged.setCoveragePercentage(percentage);
            merged.setExecutionCount(count);
            merged.setHitLines(hitLines.toArray(new Integer[0]));
            // Level and source come from the first entry of the component only; other entries'
            // values are dropped.
            merged.setLevel(entry.getValue().get(0).getLevel());
            merged.setSourceCode(entry.getValue().get(0).getSourceCode());
            merged.setUntouchedLines(untouchedLines.toArray(new Integer[0]));
            
            result.add(merged);
        }
        
        return result;
    }
    
    /**
     * Calculates the percentage of lines covered
     * @param coveredLines the number of lines hit
     * @param totalLines the total number of lines involved
     * @return the percentage of coverage
     */
    public static int calculateCCPercentage(int coveredLines, int totalLines) {
        // Rounds half up, so 2 of 3 lines gives 67; zero total lines gives 0 instead of dividing
        // by zero.
        return totalLines != 0 ? (int) Math.round((double)coveredLines / totalLines * 100.0) : 0; 
    }
}
