// Stand-in for the unit-test runner's JCL utilities: reads a job's name and steps from its JCL.
package com.elnetec.unittest.eclipse.common.jcl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JCLUtilities
{
    private static final Pattern JOB = Pattern.compile("//(\\S+)\\s+JOB\\b");
    private static final Pattern EXEC = Pattern.compile("//(\\S*)\\s+EXEC\\s+(?:PGM=)?([^,\\s]+)");

    private JCLUtilities()
    {
    }

    /**
     * Reads the JCL, after putting the given values (if any) in place of its ${name} variables. A step
     * runs a program (EXEC PGM=) or a procedure, whose name is then given as the program.
     */
    public static JCLInfo generateJclFromTemplateFile(String jcl, Map<String, String> values)
    {
        if (values != null)
            for (Map.Entry<String, String> value : values.entrySet())
                jcl = jcl.replace("${" + value.getKey() + "}", value.getValue());
        String jobName = null;
        List<JobStepInfo> steps = new ArrayList<>();
        for (String line : jcl.split("\r?\n"))
        {
            Matcher m;
            if (jobName == null && (m = JOB.matcher(line)).lookingAt())
                jobName = m.group(1);
            else if ((m = EXEC.matcher(line)).lookingAt())
                steps.add(new JobStepInfo(m.group(1), null, m.group(2), null));
        }
        return new JCLInfo(jobName, steps);
    }
}
