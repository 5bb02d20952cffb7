// Stand-in for the unit-test runner's host services: the code coverage (MBF) request for the runner
// step of a job, made before the job runs and removed after it.
package com.elnetec.unittest.eclipse.hostservices;

import com.elnetec.frameworks.hostservices.client.HostServicesException;
import com.elnetec.frameworks.hostservices.client.extended.api.hosts.IZOSHostEx;
import com.elnetec.totaltest.common.hci.api.HciServices;
import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.HciStandIn;
import com.elnetec.totaltest.common.hci.api.mbf.HciMbfAttributes;
import com.elnetec.unittest.eclipse.common.jcl.JobStepInfo;
import com.elnetec.unittest.eclipse.common.job.JobInfo;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MBFUtilities
{
    private static final MBFUtilities INSTANCE = new MBFUtilities();
    private static final String RUNNER = "TTTRUNNR";

    private MBFUtilities()
    {
    }

    public static MBFUtilities getInstance()
    {
        return INSTANCE;
    }

    public void createMbfRecord(IZOSHostEx zos, JobInfo jobInfo)
    {
        try
        {
            HciServices.getHciMbfServices().createMBFRequest(HostUtilities.getInstance().getConnectionToken(zos),
                attributes(zos, jobInfo));
        }
        catch (HostServicesException | HciServicesException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Removes the requests recorded for the same user, job and step. The host stand-in's MBF service
     * has no delete, so its record folder is cleared directly.
     */
    public void deleteMbfRecord(IZOSHostEx zos, JobInfo jobInfo)
    {
        Properties record = attributes(zos, jobInfo);
        Path folder = HciStandIn.root().resolve("mbf");
        if (!Files.isDirectory(folder))
            return;
        try (Stream<Path> files = Files.list(folder))
        {
            for (Path file : files.collect(Collectors.toList()))
            {
                Properties request = new Properties();
                try (Reader reader = Files.newBufferedReader(file))
                {
                    request.load(reader);
                }
                if (Stream.of("ATTR_USER_ID", "ATTR_JOB_NAME", "ATTR_STEP_NAME")
                    .allMatch(key -> record.getProperty(key).equals(request.getProperty(key))))
                    Files.delete(file);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The job's code coverage attributes for its runner step (EXEC PGM=TTTRUNNR), else its first step. */
    private static Properties attributes(IZOSHostEx zos, JobInfo jobInfo)
    {
        List<JobStepInfo> steps = jobInfo.getJCLInfo().getSteps();
        JobStepInfo step = steps.stream().filter(s -> RUNNER.equals(s.getProgramName())).findFirst().orElse(steps.get(0));
        Properties attributes = HciMbfAttributes.createMbfAttributes(zos.getUserName().toUpperCase(),
            jobInfo.getJCLInfo().getJobName().toUpperCase(), step.getStepName().toUpperCase(), RUNNER);
        attributes.putAll(jobInfo.getCodeCoverageProperties());
        return attributes;
    }
}
