// Stand-in for the unit-test runner (TTT CLI runner): runs the test cases of a .testscenario, or of the
// scenarios a .testsuite lists (<testsuite><testscenario path=/>...), with the host. Their input goes
// to the BININP dataset and their expected values to BINREF; the runner job writes each test case's
// output to BINRES, which is checked against BINREF. The results go into the run's archive
// (Output/<name>.archive), which ArchiveUtil reads back.
package com.elnetec.unittest.cli.run;

import com.elnetec.frameworks.hostservices.client.HostServicesException;
import com.elnetec.frameworks.hostservices.client.extended.api.hosts.IZOSHostEx;
import com.elnetec.totaltest.common.hci.api.HciServices;
import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;
import com.elnetec.totaltest.common.hci.api.resource.HciServicesAllocate;
import com.elnetec.totaltest.common.hci.api.resource.IHciResourceServicesDatasets;
import com.elnetec.unittest.cli.common.CommandArguments;
import com.elnetec.unittest.cli.common.ICommandArguments;
import com.elnetec.unittest.eclipse.common.nature.TotalTestTypeEnum;
import com.elnetec.unittest.eclipse.common.util.editing.EditingUtility;
import com.elnetec.unittest.eclipse.core.model.xml.result.ResultEnum;
import com.elnetec.unittest.eclipse.core.model.xml.result.TestcaseResult;
import com.elnetec.unittest.eclipse.core.model.xml.result.TestscenarioResult;
import com.elnetec.unittest.eclipse.core.model.xml.result.TestsuiteResult;
import com.elnetec.unittest.eclipse.core.model.xml.testcase.Testcase;
import com.elnetec.unittest.eclipse.core.model.xml.testscenario.Testscenario;
import com.elnetec.unittest.eclipse.hostservices.HostUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.WrappedException;
import org.jdom2.Element;

public class TestRunner
{
    private static final String SEPARATOR = "|";

    private final CommandArguments arguments = new CommandArguments();
    private IPath testPath;
    private IZOSHostEx host;

    public void initRunner(IPath testScenarioPath)
    {
        this.testPath = testScenarioPath;
    }

    public ICommandArguments getCommandArguments()
    {
        return arguments;
    }

    public String getTestScenarioName()
    {
        return testPath.removeFileExtension().lastSegment();
    }

    public String getProjectName()
    {
        return arguments.getProjectFolder().getName();
    }

    /**
     * Writes one record (scenario|test case|field|value) per input field of each test case to BININP,
     * after a record of the test case itself, and one per expected field to BINREF; removes an old
     * BINRES and starts the run's archive.
     */
    public void buildDatasets(IProgressMonitor monitor) throws HostServicesException, HciServicesException
    {
        StringBuilder input = new StringBuilder();
        StringBuilder reference = new StringBuilder();
        for (Map.Entry<String, Testscenario> scenario : scenarios().entrySet())
            for (Testcase testcase : scenario.getValue().getTestcases().getTestcases())
            {
                String key = scenario.getKey() + SEPARATOR + testcase.getName() + SEPARATOR;
                input.append(key).append(SEPARATOR).append('\n');
                testcase.getInputs().forEach((field, value) -> input.append(key + field + SEPARATOR + value + '\n'));
                testcase.getChecks().forEach((field, value) -> reference.append(key + field + SEPARATOR + value + '\n'));
            }
        write(arguments.getBinInputDataset(), input.toString());
        write(arguments.getBinReferenceDataset(), reference.toString());
        delete(arguments.getBinResultDataset());
        EditingUtility.save(new Element("archive").setAttribute("testsuite", arguments.getTestSuite()), arguments.getArchiveFile());
    }

    /**
     * Checks each test case's output against its expected values (BINREF). The output is BINRES as the
     * runner job wrote it. The host stand-in's jobs run no runner program; its stand-in, like the host
     * stand-in's programs, returns its input unchanged, so without BINRES the output is BININP.
     */
    public void processResultDatasets(IProgressMonitor monitor) throws HostServicesException, HciServicesException
    {
        String output = datasets().datasetExists(token(), arguments.getBinResultDataset())
            ? arguments.getBinResultDataset() : arguments.getBinInputDataset();
        writeResults(records(read(output)), records(read(arguments.getBinReferenceDataset())));
    }

    /** Records the results of a run that ended before its output could be checked: every test case is in error. */
    public void generateExecutionResults()
    {
        writeResults(Collections.emptyMap(), Collections.emptyMap());
    }

    /** Removes the run's datasets if temporary files are not kept, and closes the connection if asked to. */
    public void terminateRunner(IProgressMonitor monitor)
    {
        try
        {
            if (arguments.getDeleteTempFiles())
                for (String dataset : new String[] {arguments.getBinInputDataset(), arguments.getBinReferenceDataset(),
                    arguments.getBinResultDataset()})
                    delete(dataset);
            if (arguments.getDisconnect() && host != null && host.isConnected())
                host.disconnect();
        }
        catch (HostServicesException | HciServicesException e)
        {
            // what cannot be removed or closed is left; it does not change the outcome of the run
        }
    }

    /** The scenarios of the run by file name: the test scenario, or those the test suite lists. */
    private Map<String, Testscenario> scenarios()
    {
        File file = arguments.getTestSuiteFile();
        List<File> files = new ArrayList<>();
        if (TotalTestTypeEnum.SCENARIO.fileextension.equalsIgnoreCase(FilenameUtils.getExtension(file.getName())))
            files.add(file);
        else
            for (Element scenario : EditingUtility.load(file).getChildren("testscenario"))
                files.add(new File(file.getParentFile(), scenario.getAttributeValue("path")));
        Map<String, Testscenario> scenarios = new LinkedHashMap<>();
        for (File scenario : files)
            scenarios.put(FilenameUtils.getBaseName(scenario.getName()), new Testscenario(EditingUtility.load(scenario)));
        return scenarios;
    }

    /** Test case (scenario|test case) to its fields and values. */
    private static Map<String, Map<String, String>> records(String text)
    {
        Map<String, Map<String, String>> records = new HashMap<>();
        text.lines().map(line -> line.split("\\|", 4)).filter(record -> record.length == 4).forEach(record ->
        {
            Map<String, String> fields = records.computeIfAbsent(record[0] + SEPARATOR + record[1], k -> new LinkedHashMap<>());
            if (!record[2].isEmpty())
                fields.put(record[2], record[3]);
        });
        return records;
    }

    private void writeResults(Map<String, Map<String, String>> output, Map<String, Map<String, String>> expected)
    {
        Element suite = new Element("testsuiteResult").setAttribute("name", getTestScenarioName());
        for (Map.Entry<String, Testscenario> scenario : scenarios().entrySet())
        {
            Element scenarioResult = new Element("testscenarioResult").setAttribute("name", scenario.getKey());
            for (Testcase testcase : scenario.getValue().getTestcases().getTestcases())
            {
                String key = scenario.getKey() + SEPARATOR + testcase.getName();
                scenarioResult.addContent(result(testcase, output.get(key), expected.getOrDefault(key, Collections.emptyMap())));
            }
            suite.addContent(scenarioResult);
        }
        Element result = new Element("result").addContent(suite);
        if (!arguments.getNoResult())
            EditingUtility.save(result.clone(), outputFile(TotalTestTypeEnum.RESULT));
        if (!arguments.getNoReport())
            report(new TestsuiteResult(suite));
        EditingUtility.saveInArchive(result, arguments.getArchiveFile());
    }

    /** A test case without output was not run and is in error; else each expected field must have its value. */
    private static Element result(Testcase testcase, Map<String, String> output, Map<String, String> expected)
    {
        Element result = new Element("testcaseResult").addContent(testcase.getElement().clone());
        int failures = 0;
        if (output == null)
            result.addContent(new Element("checkconditionResult").setAttribute("result", ResultEnum.ERROR.name())
                .setAttribute("message", "Test case " + testcase.getName() + " was not run"));
        else
            for (Map.Entry<String, String> check : expected.entrySet())
            {
                String actual = output.getOrDefault(check.getKey(), "");
                boolean same = actual.equals(check.getValue());
                failures += same ? 0 : 1;
                result.addContent(new Element("checkconditionResult")
                    .setAttribute("result", (same ? ResultEnum.SUCCESS : ResultEnum.FAILURE).name())
                    .setAttribute("message", check.getKey() + (same ? " has the expected value" : " does not have the expected value"))
                    .setAttribute("actualValue", actual).setAttribute("expectedValue", check.getValue()));
            }
        return result.setAttribute("errorCount", output == null ? "1" : "0").setAttribute("failureCount", Integer.toString(failures));
    }

    private void report(TestsuiteResult suite)
    {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(StringEscapeUtils.escapeHtml4(getTestScenarioName()))
            .append("</h1><table border=\"1\"><tr><th>Scenario</th><th>Test case</th><th>Program</th><th>Result</th></tr>\n");
        for (TestscenarioResult scenario : suite.getTestscenarioResults())
            for (TestcaseResult testcase : scenario.getTestcaseResults())
                html.append("<tr><td>").append(StringEscapeUtils.escapeHtml4(scenario.getName()))
                    .append("</td><td>").append(StringEscapeUtils.escapeHtml4(testcase.getTestcase().getName()))
                    .append("</td><td>").append(StringEscapeUtils.escapeHtml4(testcase.getTestcase().getTarget()))
                    .append("</td><td>").append(testcase.getErrorCount() > 0 ? ResultEnum.ERROR.getLiteral()
                        : testcase.getFailureCount() > 0 ? ResultEnum.FAILURE.getLiteral() : ResultEnum.SUCCESS.getLiteral())
                    .append("</td></tr>\n");
        try
        {
            FileUtils.write(outputFile(TotalTestTypeEnum.REPORT), html.append("</table></body></html>\n"), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new WrappedException(e);
        }
    }

    private File outputFile(TotalTestTypeEnum type)
    {
        return new File(new File(arguments.getProjectFolder(), type.foldername), getTestScenarioName() + "." + type.fileextension);
    }

    /** The token of the connection kept for the host, opened (and kept) if there is none. */
    private HciConnectionToken token() throws HostServicesException
    {
        if (host == null || !host.isConnected())
        {
            IZOSHostEx kept = HostUtilities.getInstance().getZOSHost(arguments.getHost(), arguments.getPort());
            host = kept != null && kept.isConnected() ? kept : HostUtilities.getInstance().connect(connectionProperties(), true);
        }
        return HostUtilities.getInstance().getConnectionToken(host);
    }

    private Properties connectionProperties()
    {
        Properties properties = new Properties();
        String[][] values = {{"host", arguments.getHost()}, {"port", arguments.getPort()}, {"user", arguments.getUser()},
            {"password", arguments.getPassword()}, {"certificate", arguments.getCertificate()},
            {"encoding", arguments.getTargetEncoding()}};
        for (String[] value : values)
            if (value[1] != null)
                properties.setProperty(value[0], value[1]);
        return properties;
    }

    private static IHciResourceServicesDatasets datasets() throws HciServicesException
    {
        return HciServices.getHciResourceServicesDatasets();
    }

    private String read(String dataset) throws HostServicesException, HciServicesException
    {
        return datasets().getDatasetContentAsText(token(), dataset).getStringContent();
    }

    private void write(String dataset, String content) throws HostServicesException, HciServicesException
    {
        delete(dataset);
        HciServicesAllocate allocate = new HciServicesAllocate();
        allocate.setUserDSN(dataset);
        allocate.setRecFM("VB");
        datasets().createDataset(token(), allocate, content);
    }

    private void delete(String dataset) throws HostServicesException, HciServicesException
    {
        if (datasets().datasetExists(token(), dataset))
            datasets().deleteDataset(token(), dataset);
    }
}
