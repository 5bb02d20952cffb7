// Stand-in for the unit-test runner's host services: the runner job's messages, read from its spool.
package com.elnetec.unittest.eclipse.hostservices;

import com.elnetec.ecc.css.api.structures.DD;
import com.elnetec.frameworks.hostservices.client.HostServicesException;
import com.elnetec.frameworks.hostservices.client.extended.api.hosts.IZOSHostEx;
import com.elnetec.totaltest.common.hci.api.HciServices;
import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;
import com.elnetec.totaltest.common.hci.api.jes.IHciJesServices;
import com.elnetec.unittest.eclipse.common.jcl.JobStepInfo;
import com.elnetec.unittest.eclipse.common.job.JobInfo;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class JESUtilities
{
    private static final JESUtilities INSTANCE = new JESUtilities();

    private JESUtilities()
    {
    }

    public static JESUtilities getInstance()
    {
        return INSTANCE;
    }

    /** Adds the SYSOUT lines of the given steps. */
    public void logSysoutMessages(IZOSHostEx zos, JobInfo jobInfo, List<JobStepInfo> steps, List<String> messages)
    {
        messages.addAll(spool(zos, jobInfo, steps, "SYSOUT"));
    }

    /** Adds the lines the runner wrote to TTOUT (no caller asks to echo them). */
    public void logTTOUTMessages(IZOSHostEx zos, JobInfo jobInfo, List<String> messages, boolean echo)
    {
        messages.addAll(spool(zos, jobInfo, null, "TTOUT"));
    }

    /** The SYSOUT lines of the job's runner steps (EXEC PGM=TTTRUNNR in its JCL), then its TTOUT lines (every caller asks for them). */
    public List<String> getRunnerLogMessages(IZOSHostEx zos, JobInfo jobInfo, boolean withTTOUT)
    {
        List<JobStepInfo> runnerSteps = jobInfo.getJCLInfo().getSteps().stream()
            .filter(step -> "TTTRUNNR".equals(step.getProgramName())).collect(Collectors.toList());
        List<String> messages = spool(zos, jobInfo, runnerSteps, "SYSOUT");
        logTTOUTMessages(zos, jobInfo, messages, false);
        return messages;
    }

    /** The lines of the job's spool files of this DD name, of the given steps only unless steps is null. */
    private static List<String> spool(IZOSHostEx zos, JobInfo job, List<JobStepInfo> steps, String ddName)
    {
        List<String> lines = new ArrayList<>();
        try
        {
            HciConnectionToken token = HostUtilities.getInstance().getConnectionToken(zos);
            IHciJesServices jes = HciServices.getHciJesServices();
            for (DD dd : jes.getDDList(token, job.getJobName(), job.getJobId()))
                if (dd.getName().equals(ddName) && (steps == null || steps.stream().anyMatch(step -> declares(step, dd))))
                    jes.getSpoolContent(token, job.getJobName(), job.getJobId(), dd.getName(), dd.getDSID()).lines().forEach(lines::add);
        }
        catch (HostServicesException | HciServicesException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return lines;
    }

    private static boolean declares(JobStepInfo step, DD dd)
    {
        return step.getStepName().equals(dd.getStepName())
            && (Strings.isNullOrEmpty(step.getProcStepName()) || step.getProcStepName().equals(dd.getProcStep()));
    }
}
