/*
 * Queries the host for the status of one job over a socket or HCI connection and turns the reply
 * into a JobInfo. The constructor picks a communicator by socket type and wraps its executeAsync
 * so that a server error with code "0016" whose message names 1509 or 1504 is returned as a
 * response instead of thrown. execute sends the request from the shared builder and stores the
 * reply in the inherited response field, which retrieve reads afterwards. Tolerated error replies
 * become a JobInfo holding only an ACTIVE or JOBNOTFOUND status, while a normal reply's job XML
 * element is parsed into job fields and a list of spool steps.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.HostResponseMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.JobInfo;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class JobInfoStrategy extends AbstractSocketStrategy<JobInfo>
{  
        /**
         * Request builder seeded with the job id in the constructor and returned by getBuilder, so
         * each execute asks about that one job.
         */
        private final HostRequestMessage.JobInfoBuilder builder = new HostRequestMessage.JobInfoBuilder();

        /**
         * Shared pretty-printing outputter that renders the job element as the raw text logged and
         * stored on the result.
         */
        private static final XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        private final String jobId;


    /**
     * Passes socket type, logger and tag to the superclass first, so the logger and tag exist
     * before the switch below assigns the communicator.
     */
    public JobInfoStrategy( IEnvironment.SocketType socketType, String jobId, ILogger logger, String tag)
        {
            super(socketType, logger, tag);
            builder.setJobId(jobId);
            this.jobId = jobId;
            
            // SOCKET, TLS and TLS_PROXY share the socket communicator, HCI and HCI_ENC share the
            // HCI one, and any other type fails at construction.
            switch (socketType)
            { 
                case SOCKET:
                case TLS:
                case TLS_PROXY:
                    hostCommunicator = new SocketCommunicator(logger, tag) {
                        @Override
                        protected HostResponseMessage executeAsync(IHostRequestMessage hostMessage, boolean close) throws IOException, CommunicationException, ServerResponseException {
                            try
                            {
                                return super.executeAsync(hostMessage, close);
                            }
                            catch (ServerResponseException e)
                            {
                                // Stores the parsed error reply in the inherited response field
                                // before deciding, so retrieve can later read its code and message
                                // even though the call failed.
                                response = HostResponseMessage.parse(e.getResponseString());
                                if (!isJobActiveOrNotFound(response))
                                    throw e;
                                else
                                    return HostResponseMessage.parse(e.getResponseString());
                            }
                        }
                    };
                    break;

                case HCI:
                case HCI_ENC:
                    hostCommunicator = new HCIHostCommunicator(logger, tag) {
                        @Override
                        protected HostResponseMessage executeAsync(IHostRequestMessage hostMessage, boolean close) throws IOException, CommunicationException, ServerResponseException {
                            try
                            {
                                return super.executeAsync(hostMessage, close);
                            }
                            catch (ServerResponseException e)
                            {
                                // Same handling as the socket branch: a job-active or
                                // job-not-found error is handed back as a normal response instead
                                // of propagating.
                                response = HostResponseMessage.parse(e.getResponseString());
                                if (!isJobActiveOrNotFound(response))
                                    throw e;
                                else
                                    return response;
                            }
                        }
                    };
                    break;

                default:
                    throw new UnsupportedOperationException("Socket type not supported");
            }
            
        }

       
        @Override
        public void execute(IProgressMonitor monitor) throws Exception
        {   
            // Throws IllegalArgumentException if no communicator has been set.
            Preconditions.checkArgument(hostCommunicator != null, "initiate() must be called first");
            response = hostCommunicator.executeAsync(getBuilder().build());
            // A reply without data is accepted only when it is the tolerated job-active or
            // job-not-found error; any other empty reply becomes a ServerResponseException with
            // code "-1".
            if (!response.getResponseData().isPresent() && !isJobActiveOrNotFound(response))
                throw new ServerResponseException("No response data in the response from the host", "-1");
        }

        private boolean isJobActiveOrNotFound(HostResponseMessage response)
        {
            // True only for response code "0016" with a message containing 1509 or 1504; e.g. code
            // "0016" with a message mentioning 1504 gives true, while code "0012" with the same
            // message gives false.
            if( "0016".equals(response.getResponseCode()) &&
                (response.getResponseMessage().contains("1509") || response.getResponseMessage().contains("1504")))
                return true;
            else
                return false;
        }

        /**
         * Builds a status-only result for a tolerated error reply; name, steps and the exists flag
         * stay at the JobInfo defaults.
         */
        private JobInfo getJobInfoFromErrorResponse(HostResponseMessage response)
        {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRaw(StringUtils.join(new String[]{"Job state found from error message: ", response.getResponseMessage(), ". Error 1509 means 'Job Active', " +
                                                         "while 1504 means 'Job not found'"}));
            jobInfo.setJobId(jobId);

            // 1509 is checked first, so a message naming both codes yields ACTIVE; a message with
            // neither leaves the status unset.
            if (response.getResponseMessage().contains("1509"))
                jobInfo.setStatus("ACTIVE");
            else if (response.getResponseMessage().contains("1504"))
                jobInfo.setStatus(JobInfo.StateType.JOBNOTFOUND.name());

            return jobInfo;
        }

        @Override
        protected HostRequestMessage.RequestBuilder<?> getBuilder()
        {
            return builder;
        }

        @Override
        public JobInfo retrieve(IProgressMonitor monitor) throws Exception
        {
            // A non-OK response, such as a tolerated job-active or job-not-found error, is turned
            // into a status-only JobInfo rather than parsed.
            if (!response.isOK())
                return getJobInfoFromErrorResponse(response);

            // An OK reply without data is reported as job not found, with no job id set on the
            // result.
            if (!response.getResponseData().isPresent())
            {
                JobInfo jobInfo = new JobInfo();
                jobInfo.setStatus(JobInfo.StateType.JOBNOTFOUND.name());
                return jobInfo;
            }

            // The job details are expected in a "job" child of the response data element.
            Element root = response.getResponseData().get().getChild("job");

            logger.log(tag, ILogger.Severity.VERBOSE, "Jobinfo received from Host in responsedata");

            return getModuleInfo(root);
        }

        /**
         * Maps the job element to a JobInfo marked as existing, copying name, status and return
         * code, then adds one Step per step element under "steps".
         */
        private JobInfo getModuleInfo(Element root)
        {
            String raw = outputter.outputString(root);
            logger.log(tag, ILogger.Severity.VERBOSE_E, "Raw data:", raw);

            JobInfo info = new JobInfo();
            info.setExists(true);
            info.setJobId(jobId);
            // Unlike the step fields below, the name is trimmed without a null guard, so the job
            // element must carry a name child.
            info.setJobName(root.getChildText("name").trim());
            info.setStatus(root.getChildText("status"));
            info.setResultTypeFromReturnCode(root.getChildText("returncode"));
            info.setRaw(raw);


            Element stepsEl = root.getChild("steps");
            if (stepsEl != null)
            for (Element element : stepsEl.getChildren("step"))
            {
                JobInfo.Step step = new JobInfo.Step();
                step.setId(element.getChildText("id"));
                // Absent step children become empty strings through nullToEmpty, so every step
                // text field is non-null after trimming.
                step.setStepName(Strings.nullToEmpty(element.getChildText("name")).trim());
                step.setProcStep(Strings.nullToEmpty(element.getChildText("procstep")).trim());
                step.setDdName(Strings.nullToEmpty(element.getChildText("ddname")).trim());
                step.setDatesetName(Strings.nullToEmpty(element.getChildText("dsname")).trim());
                // Blank or absent linect and lrecl leave the numeric fields at their defaults; a
                // non-numeric value makes parseInt throw NumberFormatException.
                String countStr = Strings.nullToEmpty(element.getChildText("linect")).trim();
                if (countStr.length() > 0)
                    step.setLineCount(Integer.parseInt(countStr));
                String lengthStr = Strings.nullToEmpty(element.getChildText("lrecl")).trim();
                if (lengthStr.length() > 0)
                    step.setRecordLength(Integer.parseInt(lengthStr));

                info.getSteps().add(step);
            }

            // The spool file count equals the number of parsed steps, zero when there is no steps
            // element.
            info.setSpoolFilesCount(info.getSteps().size());
            // The owner is the text before the first dot of the first step's dataset name, set
            // only when that name has at least two dots; e.g. "USER1.JOB1.D2.LOG" gives owner
            // "USER1", while "A.B" leaves it unset.
            if (info.getSpoolFilesCount() > 0 && info.getSteps().get(0).getDatesetName() != null &&
                StringUtils.countMatches(info.getSteps().get(0).getDatesetName(), ".") > 1)
            {
                info.setOwner(StringUtils.substringBefore(info.getSteps().get(0).getDatesetName(), "."));
            }
            logger.log(tag, ILogger.Severity.VERBOSE, "JobInfo Content parsed. Number of steps:", info.getSteps().size());


            return info;
        }

        
    @Override
    public void close()
    {
        // An HCI communicator is left open by this strategy; only socket-based communicators are
        // closed through the superclass.
        if (hostCommunicator instanceof HCIHostCommunicator)
            return;
        
        super.close();
    }
}
