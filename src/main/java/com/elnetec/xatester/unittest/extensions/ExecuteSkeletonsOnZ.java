/*
 * Runs one unit test scenario on z/OS and collects its results, with runTestSuite driving every
 * stage in a fixed order. It builds and uploads binary test datasets through the TestRunner, then
 * has a TTTRunStrategy inside a HostProcess generate and submit the JCL. It waits for the job,
 * converts the returned JobInfo into a JESJobStatus through createJesJobStatus and reports that
 * status to ZAdviser. addRunnerOutput then copies the RUNNER step's SYSOUT into the test archive
 * before the result datasets are parsed. The progress monitor gains one unit per stage,
 * cancellation is checked between stages, and the finally block always releases the strategy and
 * the runner.
 */
package com.elnetec.xatester.unittest.extensions;

import com.elnetec.frameworks.hostservices.client.extended.api.hosts.IZOSHostEx;
import com.elnetec.totaltest.common.zadviser.ZAdviser;
import com.elnetec.unittest.cli.common.ICommandArguments;
import com.elnetec.unittest.cli.run.TestRunner;
import com.elnetec.unittest.eclipse.builderparser.converter.archive.ArchiveUtilities;
import com.elnetec.unittest.eclipse.common.jcl.JobStepInfo;
import com.elnetec.unittest.eclipse.common.job.JESJobStatus;
import com.elnetec.unittest.eclipse.hostservices.JESUtilities;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.JobInfo;
import com.elnetec.xatester.xaunit.platforms.strategies.TTTRunParms;
import com.elnetec.xatester.xaunit.platforms.strategies.TTTRunStrategy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;

/**
 * Provides functionality to run unit tests on the mainframe.
 */
public class ExecuteSkeletonsOnZ
{
   
   /**
    * Provides functionality to run unit tests on the mainframe.
    * 
    * @param runner
    *        The TestRunner used to execute the unit tests
    * @param context
    *        the execution context
    * @param loadlibraries
    *        the loadlibraries
    * @param moduleName
    *        the name of the module being tested
    * @param zosHost
    *        the host used to retrieve the job output
    * @param pmonitor
    *        the pmonitor progress monitor to be used (NOT null)
    * @throws InvocationTargetException
    *         when an unexpected problem occurs
    * @throws OperationCanceledException
    *         thrown if the operation is canceled by the user
    */
   public static void runTestSuite(TestRunner runner,
                                   IExecutionContext context,
                                   List<String> loadlibraries,
                                   String moduleName,
                                   IZOSHostEx zosHost,
                                   IProgressMonitor pmonitor)

   throws InvocationTargetException
   {
      // The task name is set before the try block, so the scenario and project are shown even if
      // the first stage fails.
      pmonitor.setTaskName(String.format("Running test scenario: %s in project %s",
                                         runner.getTestScenarioName(),
                                         runner.getProjectName()));
      ILogger logger = context.getLogger();

      // Declared outside the try block so that the finally block can call cleanup, but only when
      // construction at the strategy line was reached; a failure while building datasets skips
      // strategy cleanup.
      TTTRunStrategy tttRunStrategy = null;

      try
      {

         pmonitor.subTask(String.format("Building binary files for test scenario: %s in project %s",
                                        runner.getTestScenarioName(),
                                        runner.getProjectName()));
         logger.log("Unittest", Severity.VERBOSE, "Building and uploading binary files...");

         // build and upload the binary version of the test data
         runner.buildDatasets(pmonitor);
         pmonitor.worked(1);
         // A cancel thrown here is handled by the outer OperationCanceledException handler, which
         // records CANCEL in ZAdviser and generates execution results before rethrowing.
         if (pmonitor.isCanceled()) throw new OperationCanceledException("Operation canceled by user.");

         //========================================================================================
         // next, use execution strategy to generate JCL using skeletons on mainframe
         //========================================================================================
         pmonitor.subTask("Creating JCL using skeletons on the mainframe.");
         ICommandArguments cmdArgs = runner.getCommandArguments();
         TTTRunParms tttRunParms = new TTTRunParms();
        
         tttRunParms.useStubs = cmdArgs.getUseStubs();
         // The repeat count from the command arguments is boxed into an Integer for the run
         // parameters.
         tttRunParms.repeat = new Integer(cmdArgs.getRepeat());
         
         Severity logLevel = context.getLogLevel();
         
         // Only VERBOSE_E, VERBOSE and LOG enable debugTest and set DEBUG on the command
         // arguments. Any other severity, such as INFO or ERROR, sets INFO and disables debugTest.
         switch (logLevel)
         {
            case VERBOSE_E :
            case VERBOSE :
            case LOG :
               tttRunParms.debugTest = true;
               cmdArgs.setLogLevel("DEBUG");
               break;
            default :
               cmdArgs.setLogLevel("INFO");
               tttRunParms.debugTest = false;
               break;
         }

         
         // The binary input, reference and result dataset names from the command arguments are
         // carried in the run parameters that are handed to the strategy.
         tttRunParms.bininpFileName = cmdArgs.getBinInputDataset();
         tttRunParms.binrefFileName = cmdArgs.getBinReferenceDataset();
         tttRunParms.binresFileName = cmdArgs.getBinResultDataset();
      
         // Only references registered for this module name in the execution context are passed to
         // the strategy.
         List<IReference> refs = context.getComponentReferences(moduleName);
         // Only the first load library is used. An empty list makes get(0) throw
         // IndexOutOfBoundsException, which the outer catch wraps in InvocationTargetException.
         tttRunStrategy = new TTTRunStrategy(context.getEnvironment().getServerSocketType(),
                                             refs,
                                             moduleName,
                                             loadlibraries.get(0),
                                             logger,
                                             "Unittest",
                                             tttRunParms);

         logger.log("Unittest", Severity.VERBOSE, "Executing TTTRUNNR operation...");

         // execute the platform strategy to generate JCL for the component passed
         HostProcess<String> process = new HostProcess.Builder().fromContext(context).setStrategy(tttRunStrategy).build();
         pmonitor.worked(1);
         if (pmonitor.isCanceled()) throw new OperationCanceledException("Operation canceled by user.");


         //========================================================================================
         // next, launch the job on the mainframe and wait for it to complete
         //========================================================================================
         pmonitor.subTask("Waiting for job to complete.");
         String jobId = null;
         JobInfo jobInfo;
         try
         {
            // execute returns the submitted job id, which the wait step below needs. Cancellation
            // is rethrown unchanged, and any other failure is logged and turned into
            // ExecutionStoppedException.
            jobId = process.execute(pmonitor);
            logger.log("Unittest", Severity.INFO, "TTTRunner job submitted with jobId:" + jobId);
            jobInfo = null;
         }
         catch (OperationCanceledException oce)
         {
            throw oce;
         }
         catch (Exception e)
         {
            String message =
                             String.format("Unable to submit the TTTRunner job for the component '%s'. Reason: %s",
                                           moduleName,
                                           e.getMessage());
            logger.log("Unittest", Severity.ERROR, message, e);
            throw new ExecutionStoppedException(message);
         }
         try
         {
            // The JobInfo returned here supplies the state, result type, return code and steps
            // that createJesJobStatus and addRunnerOutput read.
            jobInfo = tttRunStrategy.waitForJobToComplete(jobId, pmonitor);
         }
         catch (OperationCanceledException oce)
         {
            throw oce;
         }
         catch (Exception e)
         {
            String message =
                             String.format("Unable to wait for TTTRunner job to complete for the component '%s'. Reason: %s",
                                           moduleName,
                                           e.getMessage());
            logger.log("Unittest", Severity.ERROR, message, e);
            throw new ExecutionStoppedException(message, e);
         }
         pmonitor.worked(1);
         
         // Check job status for any errors
         pmonitor.subTask("Checking job status.");
         JESJobStatus jesJobStatus = createJesJobStatus(jobInfo);
         
         // The status name is recorded in ZAdviser before any check, so ABEND and JCLERROR jobs
         // are reported as well.
         ZAdviser.getInstance().setJobStatus(jesJobStatus.getStatus().name());
         
         // Only ABEND and JCLERROR stop the run. COMPLETED with any return code, OUTPUT_QUEUE and
         // UNKNOWN all go on to archiving and result processing.
         if (JESJobStatus.JobStatus.ABEND == jesJobStatus.getStatus())
         {
            ZAdviser.getInstance().setExecutionResultAbendCode(jesJobStatus.getJobAbendCode());
            String message = null;
            // createJesJobStatus sets the reason code to an empty string when the return code
            // holds none, so this test picks the shorter message without a reason.
            if (jesJobStatus.getJobAbendReasonCode() != null && !jesJobStatus.getJobAbendReasonCode().isEmpty())
            {
               ZAdviser.getInstance().setExecutionResultAbendReasonCode(jesJobStatus.getJobAbendReasonCode());
               message =
                        String.format("TTTRunner job abended for the component '%s'. AbendCode: %s Reason: %s ",
                                      moduleName,
                                      jesJobStatus.getJobAbendCode(),
                                      jesJobStatus.getJobAbendReasonCode());
            }
            else
            {
               message = String.format("TTTRunner job abended for the component '%s'. AbendCode: %s",
                                                     moduleName,
                                                     jesJobStatus.getJobAbendCode());
            }
            
            logger.log("Unittest",
                       Severity.ERROR,
                       message);
            throw new ExecutionStoppedException(message);
         }
         else if (JESJobStatus.JobStatus.JCLERROR == jesJobStatus.getStatus())
         {
            // The ABEND and JCLERROR branches both throw ExecutionStoppedException, and the outer
            // catch wraps it in InvocationTargetException.
            String message = String.format("TTTRunner job containss a JCL error for the component '%s'.",
                                           moduleName);
            logger.log("Unittest", Severity.ERROR, message);
            throw new ExecutionStoppedException(message);
         }

         pmonitor.worked(1);
         if (pmonitor.isCanceled()) throw new OperationCanceledException("Operation canceled by user.");


         //========================================================================================
         // next, capture the TTTRUNNR output and log it in the archive
         //========================================================================================
         addRunnerOutput(cmdArgs,jobInfo,zosHost);
         
         //========================================================================================
         // next, parse the resulting output datasets
         //========================================================================================
         try
         {
            pmonitor.subTask("Processing results");
            logger.log("Unittest", Severity.VERBOSE, "Processing binary result file...");

            // Result parsing happens only after the job ended without ABEND or JCLERROR.
            // Cancellation passes through, and other failures are logged and converted to
            // ExecutionStoppedException with the cause attached.
            runner.processResultDatasets(pmonitor);
            pmonitor.worked(1);

         }
         catch (OperationCanceledException oce)
         {
            throw oce;
         }
         catch (Exception e)
         {
            String message =
                             String.format("Unable to process TTTRunner output for the component '%s'. Reason: %s",
                                           moduleName,
                                           e.getMessage());
            logger.log("Unittest", Severity.ERROR, message, e.getMessage(), e);
            throw new ExecutionStoppedException(message, e);
         }
      }
      catch (OperationCanceledException oce)
      {
         // This overwrites any status already sent to ZAdviser with CANCEL. The runner still
         // generates execution results before the cancel is rethrown to the caller.
         ZAdviser.getInstance().setJobStatus(JESJobStatus.JobStatus.CANCEL.name());
         runner.generateExecutionResults();
         throw oce;
      }
      catch (Exception e)
      {
         // Any exception other than cancellation is wrapped with its own message, including the
         // ExecutionStoppedException thrown by the stages above.
         throw new InvocationTargetException(e, e.getMessage());
      }
      finally
      {
         //========================================================================================
         // tidy up any mainframe resources used
         //========================================================================================
         if (tttRunStrategy != null) tttRunStrategy.cleanup();
         // Runs on success, failure and cancel alike. Strategy cleanup comes first, then the
         // runner is terminated with the same monitor.
         if (runner != null) runner.terminateRunner(pmonitor);
         // On a fully successful run this is the sixth unit of work reported.
         pmonitor.worked(1);
      }
   }
   
   /**
    * Converts the platform job information into a JES job status.
    * 
    * @param jobInfo
    *        the completed job information
    * @return the JES job status
    */
   private static JESJobStatus createJesJobStatus(JobInfo jobInfo)
   {
      // The status starts with the job name and id only. The fields set below depend on the job
      // state and the result type.
      JESJobStatus jesJobStatus = new JESJobStatus(jobInfo.getJobName(), jobInfo.getJobId());
      
      // Only COMPLETED or JCLERROR states look at the result type. Any other state yields UNKNOWN,
      // which runTestSuite does not treat as an error.
      if (JobInfo.StateType.COMPLETED == jobInfo.getState() || JobInfo.StateType.JCLERROR == jobInfo.getState())
      {
         JobInfo.ResultType resultType = jobInfo.getResultType();
         // An RC result maps to COMPLETED and keeps the return code. A result type other than RC,
         // JCLERROR or ABEND maps to OUTPUT_QUEUE.
         if (JobInfo.ResultType.RC == resultType)
         {
            jesJobStatus.setStatus(JESJobStatus.JobStatus.COMPLETED);
            jesJobStatus.setJobReturnCode(jobInfo.getReturnCode());
         }
         else if (JobInfo.ResultType.JCLERROR == resultType)
         {
            jesJobStatus.setStatus(JESJobStatus.JobStatus.JCLERROR);
         }
         else if (JobInfo.ResultType.ABEND == resultType)
         {
            jesJobStatus.setStatus(JESJobStatus.JobStatus.ABEND);
                
            // For the abend case the job status stores both the abend code
            // and the abend reason code into the same return code string,
            // separated by a space
            String abendCode = jobInfo.getReturnCode().trim();
            // For example, a return code of " U100 04 " is trimmed to "U100 04"; the space at
            // index 4 splits it into abend code "U100" and reason code "04".
            int posn = abendCode.indexOf(' ');
            if (posn != -1)
            {
               String abendReasonCode = abendCode.substring(posn + 1).trim();
               jesJobStatus.setJobAbendReasonCode(abendReasonCode);
               abendCode = abendCode.substring(0, posn).trim();
            }
            else
            {
               // No space means the whole trimmed string is the abend code, and the reason code is
               // set to an empty string rather than left unset.
               jesJobStatus.setJobAbendReasonCode("");
            }
            jesJobStatus.setJobAbendCode(abendCode);
         }
         else
         {
            jesJobStatus.setStatus(JESJobStatus.JobStatus.OUTPUT_QUEUE);
         }
      }
      else
      {
         jesJobStatus.setStatus(JESJobStatus.JobStatus.UNKNOWN);
      }
      return jesJobStatus;
   }
   /**
    * Finds the RUNNER step's SYSOUT in the finished job, gathers its messages through JESUtilities
    * and adds them to the archive file named in the command arguments. Nothing is archived when no
    * such step exists, when the test suite name is null, or when no output lines are collected.
    */
   private static void addRunnerOutput(ICommandArguments cmdArgs, JobInfo xaJobInfo, IZOSHostEx zosHost)
   {
      List<JobInfo.Step> steps = xaJobInfo.getSteps();
      
      JobInfo.Step tttRunnerStep = null;
      for (JobInfo.Step step : steps)
      {
         // The match is exact and case-sensitive, and the first step named RUNNER with DD name
         // SYSOUT wins.
         if (step.getStepName().equals("RUNNER") && step.getDdName().equals("SYSOUT"))
         {
            tttRunnerStep = step;
            break;
         }
      }
      if (tttRunnerStep != null)
      {
         // we have the SYSOUT for the RUNNER proc step
         // we can now condstruct a com.elnetec.unittset.eclipse.common.job.JobInfo
         // instance and use the JesUtilities class
         String archiveURL = org.eclipse.emf.common.util.URI.createFileURI(cmdArgs.getArchiveFile()
                                                                                  .getAbsolutePath())
                                                            .toString();
         // The absolute path of the project root folder is passed to the archive together with the
         // output.
         File projectRootPath = cmdArgs.getProjectRootFolder();

         String testName = cmdArgs.getTestSuite();
         
         String logFileName = "";
         if (testName != null)
         {
            // The log file name replaces only the text after the last dot. For example,
            // "a.b.suite" gives "a.b.sysout", and a name without a dot, such as "SUITE", gives
            // "SUITE.sysout".
            int posn = testName.lastIndexOf('.');
            if (posn != -1)
            {
               logFileName = testName.substring(0,posn) + ".sysout";
            }
            else 
               logFileName = testName + ".sysout";

            // JESUtilities takes its own JobInfo type, so the platform job's name and id are
            // copied into it.
            com.elnetec.unittest.eclipse.common.job.JobInfo jobInfo =
                                                                        new com.elnetec.unittest.eclipse.common.job.JobInfo();
            jobInfo.setJobName(xaJobInfo.getJobName());
            jobInfo.setJobId(xaJobInfo.getJobId());
            
            // The step info carries only the matched step's name and proc step; its last two
            // arguments are passed as null.
            JobStepInfo stepInfo =
                                   new JobStepInfo(tttRunnerStep.getStepName(),
                                                   tttRunnerStep.getProcStep(),
                                                   null,
                                                   null);
            List<JobStepInfo> tttSteps = new ArrayList<JobStepInfo>();
            tttSteps.add(stepInfo);
            
            List<String> runnerOutput = new ArrayList<String>();
            // The SYSOUT call and the TTOUT call both receive the same runnerOutput list, and that
            // list alone decides below whether anything is archived.
            JESUtilities.getInstance().logSysoutMessages(zosHost,jobInfo,tttSteps,runnerOutput);
            JESUtilities.getInstance().logTTOUTMessages(zosHost,jobInfo,runnerOutput,false);
            
            // The archive is written only when at least one output line was collected.
            if (!runnerOutput.isEmpty())
            {
               ArchiveUtilities archiveUtilities = new ArchiveUtilities();
               // The archive is addressed by a file URI built from the absolute path of the
               // archive file, and the output is stored under the .sysout file name derived above.
               archiveUtilities.addRunnerOutput(archiveURL,
                                                runnerOutput,
                                                false,
                                                logFileName,
                                                projectRootPath.getAbsolutePath(),
                                                null
                                                );
            }
         }
      }
   }

}
