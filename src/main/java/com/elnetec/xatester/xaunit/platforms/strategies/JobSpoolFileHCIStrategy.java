/*
 * Fetches a job's spool output through the HCI client's JES service, either the whole spool or one
 * spool file chosen by step, DD and proc step. The constructors only record the selection; execute
 * makes the remote calls and keeps the text in a field, and retrieve, called afterwards, wraps
 * that text in a SpoolContent with a line count. The three-argument constructor sets DD, step and
 * proc step to null, which sends execute down the whole-spool path.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.ecc.css.api.structures.DD;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.google.common.base.Strings;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class JobSpoolFileHCIStrategy extends AbstractHCIStrategy<JobSpoolFileHCIStrategy.SpoolContent>
{
        /**
         * Result holder: the spool text, the number of its first line, and how many lines it has.
         */
        public static class SpoolContent
        {
            public String content;
            int firstLine;
            int lineCount;

            public String getContent()
            {
                return content;
            }

            public void setContent(String content)
            {
                this.content = content;
            }

            public int getFirstLine()
            {
                return firstLine;
            }

            public void setFirstLine(int firstLine)
            {
                this.firstLine = firstLine;
            }

            public int getLineCount()
            {
                return lineCount;
            }

            public void setLineCount(int lineCount)
            {
                this.lineCount = lineCount;
            }
        }
		
        private String jobName;
        private String jobId;
        private String ddName;
        private String stepName;
        private String procName;
        /**
         * Spool text written by execute and read by retrieve; it stays null until execute has run.
         */
        private String spoolcontent;

        /**
         * The stepNames argument is stored as the single step name matched in execute, and
         * procStep only matters for DDs that carry a proc step.
         */
        public JobSpoolFileHCIStrategy(IExecutionContext context,  String jobId, String jobName, String stepNames, String dd, String procStep)
        {
            super(context);
            this.jobId = jobId;
            this.jobName = jobName;
            this.ddName = dd;
            this.stepName = stepNames;
            this.procName = procStep;            
        }

        public JobSpoolFileHCIStrategy(IExecutionContext context,  String jobId, String jobName)
        {
            super(context);
            this.jobId = jobId;
            this.jobName = jobName;
            this.ddName = null;
            this.stepName = null;
            this.procName = null;
        }

        @Override
        public void execute(IProgressMonitor monitor) throws Exception
        {
            // Both DD and step must be null for the whole-spool path; otherwise the DD list is
            // searched using ddName and stepName.
            if (ddName == null && stepName == null)
            { 
                logger.log(tag, ILogger.Severity.LOG, "Getting the hole spool content...");
                spoolcontent = hciClient.getJesService().getSpoolContent(hciClient.getConnectionToken(), jobName, jobId);
                logger.log(tag, ILogger.Severity.LOG, "Spool content got.");
                logger.log(tag, ILogger.Severity.VERBOSE_E, "Spool content:\n", spoolcontent);
            }
            else
            {
                logger.log(tag, ILogger.Severity.LOG, "Looking for spool file with stepName:", stepName,  " dd:", ddName, " procStep:", Strings.nullToEmpty(procName));
                List<DD> ddList = hciClient.getJesService().getDDList(hciClient.getConnectionToken(), jobName, jobId);
                DD spoolDd = null;
                // The first DD whose name and step name match ignoring case is taken when it has
                // no proc step or its proc step equals procName ignoring case; a DD with a
                // different proc step is skipped and the search continues.
                for (DD dd : ddList)
                {
                    if (ddName.equalsIgnoreCase(dd.getName()) && stepName.equalsIgnoreCase(dd.getStepName()))
                    { 
                        if (Strings.isNullOrEmpty(dd.getProcStep()))
                        {
                            logger.log(tag, ILogger.Severity.VERBOSE_E, "Found the spool file");
                            spoolDd = dd;
                            break;
                        }
                        else if (dd.getProcStep().equalsIgnoreCase(procName))
                        {
                            logger.log(tag, ILogger.Severity.VERBOSE_E, "Found the spool file");
                            spoolDd = dd;
                            break;
                        }
                    }
                }

                // Stops execution with ExecutionStoppedException when no DD matched, before any
                // content is requested.
                if (spoolDd == null)
                    throw new ExecutionStoppedException("No spool file found");
                logger.log(tag, ILogger.Severity.VERBOSE, "Getting the spool content...");
                // The matched DD's name and DSID identify the single spool file to read.
                spoolcontent = hciClient.getJesService().getSpoolContent(hciClient.getConnectionToken(), jobName, jobId, spoolDd.getName(), spoolDd.getDSID());
                logger.log(tag, ILogger.Severity.VERBOSE, "Spool content got.");
                logger.log(tag, ILogger.Severity.VERBOSE_E, "Spool content:\n", spoolcontent);
            }
            
        }

        
        @Override
        public SpoolContent retrieve(IProgressMonitor monitor) throws Exception
        {
                

                SpoolContent content = new SpoolContent();
                content.setContent(spoolcontent);
                content.setFirstLine(1);
                // Counts newline characters, so "a\nb\n" gives 2 and "a\nb" gives 1; a null spool
                // text counts as 0.
                content.setLineCount(StringUtils.countMatches(spoolcontent, "\n"));
                return content;
        }


}
