package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.ExecutionResult.ResultType;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.IVerificationResult.VerifyType;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 
 * Represents the File-AID data compare component
 * 
 */
public class FileAIDCompareComponent extends AbstractXaExecutable implements IXaExecutable, IXaVerifyable {

    /**
     * Component identifier
     */
    public static final String COMPONENT_ID = "FileAIDCompare"; //$NON-NLS-1$

    /**
     * Builder also used during interpretation to produce a result copy holding the report and
     * result type.
     */
    public static class Builder implements IXaComponentBuilder<FileAIDCompareComponent> {

        /**
         * The JCL to be executed
         */
        private String jcl;

        /**
         * The description of the job
         */
        private String description;

        /**
         * The report output of the executed job
         */
        private String resultReport;

        /**
         * The result of the executed job
         */
        private ResultType resultType;

        /**
         * The label
         */
        private String label;

        /**
         * Check on changed records
         */
        private boolean checkChanged = true;

        /**
         * Check on deleted records
         */
        private boolean checkDeleted = false;

        /**
         * Check on inserted records
         */
        private boolean checkInserted = false;

        /**
         * Set check on changed records. Default is true
         * 
         * @param checkChanged if true check on changed records
         * @return this instance to chain calls
         */
        public Builder setCheckChanged(boolean checkChanged) {
            this.checkChanged = checkChanged;
            return this;
        }

        /**
         * Set check on deleted records. Default is false
         * 
         * @param checkDeleted if true check on deleted records
         * @return this instance to chain calls
         */
        public Builder setCheckDeleted(boolean checkDeleted) {
            this.checkDeleted = checkDeleted;
            return this;
        }

        /**
         * Set check on inserted records. Default is false
         * 
         * @param checkInserted if true check on inserted records
         * @return this instance to chain calls
         */
        public Builder setCheckInserted(boolean checkInserted) {
            this.checkInserted = checkInserted;
            return this;
        }

        /**
         * Set the description.
         * 
         * @param description the description of the Job
         * @return this instance to chain calls
         */
        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Set the label.
         * 
         * @param label the label of the Job
         * @return this instance to chain calls
         */
        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Set the JCL as string.
         * 
         * @param jcl the JCL of the Job
         * @return this instance to chain calls
         */
        public Builder setJcl(String jcl) {
            this.jcl = jcl;
            return this;
        }

        /**
         * Sets the report output of the File-AID compare result from spool of DD:SYSLIST and STEP: FASTEP
         * 
         * @param resultReport the resultReport to set
         * @return this instance to chain calls
         */
        public Builder setResultReport(String resultReport) {
            this.resultReport = resultReport;
            return this;
        }

        /**
         * Sets the execution result type
         * 
         * @param resultType the resultType to set
         * @return this instance to chain calls
         */
        public Builder setResultType(ResultType resultType) {
            this.resultType = resultType;
            return this;
        }

        @Override
        public Builder fromExisting(FileAIDCompareComponent component) {
            this.description = component.getDescription();
            this.label = component.getLabel();
            this.jcl = component.getJcl();
            this.resultReport = component.resultReport;
            this.resultType = component.resultType;
            this.checkChanged = component.isCheckChanged();
            this.checkDeleted = component.isCheckDeleted();
            this.checkInserted = component.isCheckInserted();
            return this;
        }

        @Override
        public FileAIDCompareComponent build() {
            return new FileAIDCompareComponent(this);
        }

    }

    /**
     * Returns a {@link Builder} instance
     * 
     * @return a {@link Builder} instance
     */
    public static Builder createBuilder() {
        return new Builder();
    }

    /**
     * The JCL to be executed
     */
    private final String jcl;

    private final String label;

    /**
     * The report output of the executed job in the execution phase.
     */
    private String resultReport;

    /**
     * the result of the job execution
     */
    private ResultType resultType;

    /**
     * Check on changed records
     */
    private boolean checkChanged;

    /**
     * Check on deleted records
     */
    private boolean checkDeleted;

    /**
     * Check on inserted records
     */
    private boolean checkInserted;

    /**
     * Creates a new instance from the builder
     * 
     * @param builder the builder
     */
    private FileAIDCompareComponent(Builder builder) {
        // No referencable data is passed to the parent; getReferencableData is always absent as
        // well.
        super(Optional.absent());
        this.description = builder.description;
        this.jcl = builder.jcl;
        this.label = builder.label;
        this.resultReport = builder.resultReport;
        this.resultType = builder.resultType;
        this.checkChanged = builder.checkChanged;
        this.checkDeleted = builder.checkDeleted;
        this.checkInserted = builder.checkInserted;

    }

    @Override
    public String getLangTypeId() {
        return COMPONENT_ID;
    }

    /**
     * Submits the File-AID JCL job and checks its compare report
     * 
     * @param context the execution context
     * @param pmonitor the progress monitor
     * 
     * @return a new {@link IXaExecutable} with the result of the File-AID JCL job submitted to the host
     * @throws ExecutionStoppedException when the JCL variables cannot be substituted, the job cannot be executed or
     *             the compare report cannot be retrieved
     */
    @Override
    public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException {

        ILogger logger = context.getLogger();
        logger.log(getLangTypeId(), Severity.INFO, "Executing File-AID Compare element with assertions:");
        logger.log(getLangTypeId(), Severity.INFO, "  Assert on changed records : ", isCheckChanged());
        logger.log(getLangTypeId(), Severity.INFO, "  Assert on inserted records: ", isCheckInserted());
        logger.log(getLangTypeId(), Severity.INFO, "  Assert on deleted records : ", isCheckDeleted());

        // A copy is built and returned instead of changing this component, so the configured JCL
        // keeps its variables for later runs.
        Builder builder = FileAIDCompareComponent.createBuilder().fromExisting(this);

        String jcl = getJcl();

        // check for substitution
        if (VariableSubstitution.containsVariable(jcl)) {
            logger.log(getLangTypeId(), Severity.VERBOSE, "JCL before variable substitution: ", jcl);
            logger.log(getLangTypeId(), Severity.INFO, "Variable substitution found in Job JCL, now substituted");
            try {
                String newcontent = VariableSubstitution.substituteVariables(jcl, context);
                builder.setJcl(newcontent);
            } catch (InvalidContextDataException | InvalidDataPathException e) {
                throw new ExecutionStoppedException(
                        "It was not possible to execute the Job. it contains a variable that cannot be substituted. " + e.getMessage(), e);
            }
        }
        logger.log(getLangTypeId(), Severity.LOG, "Job definition to be executed:\n", builder.jcl);

        String jobid = null;
        try {
            // The step name hint "FILEAIDC" and JOBDEFINITION location are passed with the
            // substituted JCL; any failure stops execution.
            jobid = context.getEnvironment().executeJob(context, builder.jcl, JobComponent.JobLocation.JOBDEFINITION, Optional.of("FILEAIDC"), false, pmonitor);
            logger.log(getLangTypeId(), Severity.LOG, "File-AID Job submitted with jobID: ", jobid);
        } catch (Exception e) {
            // This setting is lost because the builder is not built after the throw.
            builder.resultType = ResultType.FAILURE;
            throw new ExecutionStoppedException(
                    "It was not possible to execute the File-AID successfully. " + e.getMessage(), e);
        }

        // get the job name from the execution cache
        Optional<IDataContainer> dataCache = context.getExecutionCache().getDataCache("jobname");

        if (!dataCache.isPresent()) {
            throw new ExecutionStoppedException("No jobname available from the execution so spoolfile with report cannot be extracted");
        } else {
            // The cached value is cast to String and assumed present; an absent value or another
            // type throws here.
            String jobName = dataCache.get().getValue().get();
            String spoolContent;
            try {
                logger.log(getLangTypeId(), Severity.LOG, "Retrieving File-AID compare result from spool file DD:SYSLIST, STEP: FASTEP...");
                // The report is taken from DD SYSLIST of step FASTEP; the certificate is optional
                // and passed as null when absent.
                spoolContent = context.getEnvironment().extractSpoolFile(context, jobid, jobName, "FASTEP", "SYSLIST", context.getUserId(),
                        context.getPassword(), logger, context.getCertificate().orNull());
                logger.log(getLangTypeId(), Severity.VERBOSE_E, "Data from compare report:\n", spoolContent);
            } catch (Exception e) {
                builder.resultType = ResultType.FAILURE;
                throw new ExecutionStoppedException(
                        "It was not possible to get the File-AID compare report from spool file,DD:SYSLIST, STEP: FASTEP. " + e.getMessage(), e);
            }

            builder.resultReport = spoolContent;

            // Differences found produce a verification error; the recorded result points at the
            // new copy but is keyed by this component.
            if (!analyzeSpool(spoolContent, logger)) {
                builder.setResultType(ResultType.VERIFICATION_ERROR);
                FileAIDCompareComponent newC = builder.build();
                // add the verification result to the execution cache
                VerificationResult verificationResult = new VerificationResult(newC, null, null,
                        "File-AID Compare reported differences in datasets", VerifyType.DATASET);
                context.getExecutionCache().addVerificationResult(this, verificationResult);
                return newC;
            }
        }

        // Reached only when the report shows no counted changes that are checked.
        builder.resultType = ResultType.SUCCESS;

        return builder.build();
    }

    /**
     * Analyzes the FASTEP output to see if test case must be set to failed.
     * 
     * @param spool the STEP content from FASTEP
     * @param logger the logger
     * @return true when end result is OK, if an error is found return false
     */
    private boolean analyzeSpool(String spool, ILogger logger) {
        // Lines are split on "\n" only; a trailing "\r" is removed later by trim.
        String[] lines = StringUtils.split(spool, "\n");
        for (String line : lines) {
            // Only counters whose check is enabled are examined; for example "NUMBER OF RECORDS
            // CHANGED: 3" fails when checkChanged is true and is ignored otherwise.
            if (line.contains("NUMBER OF RECORDS CHANGED:") && isCheckChanged()) {
                String countStr = StringUtils.substringAfter(line, "NUMBER OF RECORDS CHANGED:");
                countStr = countStr.trim();
                // A non-numeric count throws NumberFormatException, which is not caught here and
                // leaves interprete with no verification result.
                int count = Integer.parseInt(countStr);
                if (count > 0) {
                    logger.log(getLangTypeId(), Severity.ERROR, "Number of records changed: ", count,
                            ". We now set the test scenario to failed");
                    // The first nonzero checked count ends the scan, so later counters are neither
                    // checked nor logged.
                    return false;
                }
                logger.log(getLangTypeId(), Severity.INFO, "Number of records changed: " + countStr);
            } else if (line.contains("NUMBER OF RECORDS INSERTED:") && isCheckInserted()) {
                String countStr = StringUtils.substringAfter(line, "NUMBER OF RECORDS INSERTED:");
                countStr = countStr.trim();
                int count = Integer.parseInt(countStr);
                if (count > 0) {
                    logger.log(getLangTypeId(), Severity.ERROR, "Number of records inserted: ", count,
                            ". We now set the test scenario to failed");
                    return false;
                }
                logger.log(getLangTypeId(), Severity.INFO, "Number of records inserted: " + countStr);
            } else if (line.contains("NUMBER OF RECORDS DELETED:") && isCheckDeleted()) {
                String countStr = StringUtils.substringAfter(line, "NUMBER OF RECORDS DELETED:");
                countStr = countStr.trim();
                int count = Integer.parseInt(countStr);
                if (count > 0) {
                    logger.log(getLangTypeId(), Severity.ERROR, "Number of records deleted: ", count,
                            ". We now set the test scenario to failed");
                    return false;
                }
                logger.log(getLangTypeId(), Severity.INFO, "Number of records deleted: " + countStr);
            }
        }

        // A report lacking the counter lines, or with all checked counts at zero, passes.
        return true;
    }

    @Override
    public Optional<IDataContainer> getReferencableData() {
        return Optional.absent();
    }

    @Override
    public List<? extends IASTNode> getChildren() {
        return Collections.emptyList();
    }

    /**
     * 
     * @return the JCL of the Job
     */
    public String getJcl() {
        return jcl;
    }

    /**
     * 
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets the report output of the File-AID compareresult from spool of DD:SYSLIST and STEP: FASTEP
     * 
     * @return the resultReport
     */
    public String getResultReport() {
        return resultReport;
    }

    /**
     * Gets the execution result type
     * 
     * @return the resultType, absent if no result was determined yet
     */
    public Optional<ResultType> getResultType() {
        return Optional.fromNullable(resultType);
    }

    /**
     * Gets if check on changed records
     * 
     * @return the check status on changed
     */
    public boolean isCheckChanged() {
        return checkChanged;
    }

    /**
     * Gets if check on deleted records
     * 
     * @return the check status on deleted
     */
    public boolean isCheckDeleted() {
        return checkDeleted;
    }

    /**
     * Gets if check on inserted records
     * 
     * @return the check status on inserted
     */
    public boolean isCheckInserted() {
        return checkInserted;
    }

}
