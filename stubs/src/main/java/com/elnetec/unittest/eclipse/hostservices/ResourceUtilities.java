// Stand-in for the unit-test runner's host services: datasets of the host, and the runner's version
// read from its load module.
package com.elnetec.unittest.eclipse.hostservices;

import com.elnetec.frameworks.hostservices.client.HostServicesException;
import com.elnetec.frameworks.hostservices.client.extended.api.hosts.IZOSHostEx;
import com.elnetec.totaltest.common.hci.api.HciServices;
import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;
import com.elnetec.totaltest.common.hci.api.resource.IHciResourceServicesDatasets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class ResourceUtilities
{
    private static final ResourceUtilities INSTANCE = new ResourceUtilities();
    private static final String RUNNER = "TTTRUNNR";
    private static final Pattern DSN = Pattern.compile("DSN(?:AME)?=([^,\\s]+)");

    private ResourceUtilities()
    {
    }

    public static ResourceUtilities getInstance()
    {
        return INSTANCE;
    }

    /** The runner's version: the first line of its load module in the library, or null when the library does not hold it. */
    public String getTTTRunnerVersion(IZOSHostEx zos, String loadLibrary, IProgressMonitor monitor)
    {
        try
        {
            HciConnectionToken token = HostUtilities.getInstance().getConnectionToken(zos);
            String module = loadLibrary + "(" + RUNNER + ")";
            return datasets().datasetExists(token, module)
                ? StringUtils.substringBefore(datasets().getDatasetContentAsText(token, module).getStringContent(), "\n").trim() : null;
        }
        catch (HostServicesException | HciServicesException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The runner's version from the first library of the runner step (EXEC PGM=TTTRUNNR) of the JCL that holds it, or null. */
    public String getTTTRunnerVersion(IZOSHostEx zos, File runnerJcl, IProgressMonitor monitor)
    {
        String jcl;
        try
        {
            jcl = FileUtils.readFileToString(runnerJcl, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        String step = StringUtils.substringBefore(StringUtils.substringAfter(jcl, "PGM=" + RUNNER), " EXEC ");
        for (Matcher m = DSN.matcher(step); m.find();)
        {
            String version = getTTTRunnerVersion(zos, m.group(1), monitor);
            if (version != null)
                return version;
        }
        return null;
    }

    /** NOEXIST, VSAM-K for a key-sequenced cluster (which has an INDEX component), else NONVSAM. */
    public String getDatasetType(IZOSHostEx zos, String datasetName, IProgressMonitor monitor)
    {
        try
        {
            HciConnectionToken token = HostUtilities.getInstance().getConnectionToken(zos);
            return datasets().datasetExists(token, datasetName + ".INDEX") ? "VSAM-K"
                : datasets().datasetExists(token, datasetName) ? "NONVSAM" : "NOEXIST";
        }
        catch (HostServicesException | HciServicesException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The host keeps no dataset migrated, so a recall finds the dataset in place or not at all. */
    public IStatus recallDataset(IZOSHostEx zos, String datasetName, boolean wait, IProgressMonitor monitor)
    {
        return "NOEXIST".equals(getDatasetType(zos, datasetName, monitor))
            ? new Status(IStatus.ERROR, RUNNER, "Dataset " + datasetName + " not found") : Status.OK_STATUS;
    }

    private static IHciResourceServicesDatasets datasets() throws HciServicesException
    {
        return HciServices.getHciResourceServicesDatasets();
    }
}
