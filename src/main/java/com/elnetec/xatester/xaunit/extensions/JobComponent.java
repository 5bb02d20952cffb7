package com.elnetec.xatester.xaunit.extensions;

import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.INFO;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.LOG;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.VERBOSE;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.VERIFY;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.WARNING;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Strings.isNullOrEmpty;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.JobDefinition;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.util.DatasetNameUtil;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.elnetec.xatester.xaunit.util.XpediterCodeCoverageUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * XaUnit component that executes a Job and verifies its return and abend codes.
 */
public class JobComponent extends AbstractXaExecutable implements IXaVerifyable {

    /** XaUnit component ID */
    public static final String COMPONENT_ID = "Job"; //$NON-NLS-1$

    /** Job definition (JCL) to be executed */
    private String jobDefinition;
    /** Name of the job for display */
    private String name;
    /** Name of the new job */
    private final Optional<String> jobName;
    /** Identifier of the job component*/
    private String jobDefinitionId;
    /** DatasetName of the job if running from pds*/
    private String datasetName;
    /** Job location  */
    private JobLocation jobLocation;
    
    private boolean jobCodeCoverageXpediter;
    private String jCLStep;
    private String mainProgram;
    /** Jobname to be use for running Code Coverage  */
    private String jobNameCC;
    private ProgramType programType;

    /** Return code verification expression */
    private Optional<String> returnCodeVerify;
    /** system abend code verification expression */
    private Optional<String> systemAbendCodeVerify;
    /** user(user) abend code verification expression */
    private Optional<String> userAbendCodeVerify;
    
    /** Return code result after execution */
    private Optional<String> resultReturnCode;
    /** system abend code result after execution */
    private Optional<String> resultSystemAbendCode;
    /** user(user) abend code result after execution */
    private Optional<String> resultUserAbendCode;
    /** true to stop execution if verification failed */
    private boolean haltExecution;
    
    /**
     * to specify the Job Location
     */
    public enum JobLocation {

        /** The JCL is given directly as the job definition */
        JOBDEFINITION,
        
        /** JobLocation will be retrieved by the JobDefinitionId in the ContextCache */
        JOBDEFINITIONID,

        /** The JCL is read from a File/Dataset */
        DATASET;
        
        /**
         * Matches by enum constant name, ignoring case, so "dataset" and "DataSet" both map to
         * DATASET. Any unmatched value, including null, falls back to JOBDEFINITION instead of
         * failing.
         */
        public static JobLocation fromString(String value) {
            for (JobLocation jobLocation: values()) {
                if (jobLocation.name().equalsIgnoreCase(value)) {
                    return jobLocation;
                }
            }
            // Falling back here means a misspelt location is silently treated as inline JCL, so it
            // then fails later on the empty job definition check rather than here.
            return JOBDEFINITION;
        }
    }

    
    /**
     * Creates instances of {@link JobComponent}.
     */
    public static class Builder implements IXaComponentBuilder<JobComponent> {

        private String jobDefinitionId;
        private String name;
        private Optional<String> jobName = Optional.absent();
        private String description;
        private String jobDefinition;
        private String datasetName;
        private JobLocation jobLocation;

        private boolean jobCodeCoverageXpediter;
        private String jCLStep;
        private String mainProgram;
        private String jobNameCC;

        private ProgramType programType;
        
        private Optional<String> returnCodeVerify;
        private Optional<String> systemAbendCodeVerify;
        private Optional<String> userAbendCodeVerify;

        private Optional<String> resultReturnCode;
        private Optional<String> resultSystemAbendCode;
        private Optional<String> resultUserAbendCode;
      
        private boolean haltExecution;
        
        public Builder() {
            // By default the return code is verified against "value < 8", while both abend
            // verifications start absent; a builder that never sets a verify expression therefore
            // still checks the return code.
            returnCodeVerify = Optional.of("value < 8"); //$NON-NLS-1$
            systemAbendCodeVerify = Optional.absent();
            userAbendCodeVerify = Optional.absent();
            resultReturnCode = Optional.absent();
            resultSystemAbendCode = Optional.absent();
            resultUserAbendCode = Optional.absent();
          
            // The halt flag defaults to false, so failed verifications are recorded but do not
            // stop the run unless a caller opts in.
            haltExecution = false;
        }
        
        /**
         * Sets the description of the {@link JobComponent} under construction.
         * @param description description
         * @return {@link Builder}
         */
        public Builder setDescription(final String description) {
            this.description = description;
            return this;
        }
        
        /**
         * Sets the name of the {@link JobComponent} under construction.
         * @param name name
         * @return {@link Builder}
         */
        public Builder setName(final String name) {
            this.name = name;
            return this;
        }

        /**
         * Sets the name of the job in the {@link JobComponent} under construction.
         * @param jobName jobname
         * @return {@link Builder}
         */
        public Builder setJobName(final String jobName) {
            // An empty string is normalised to absent, so callers can pass "" or null and get the
            // same "no job name" state that interprete checks with isPresent().
            this.jobName = fromNullable(Strings.emptyToNull(jobName));
            return this;
        }
        
        /**
         * Sets the name of the job in the {@link JobComponent} under construction.
         * @param jobName jobname
         * @return {@link Builder}
         */
        public Builder setJobName(final Optional<String> jobName) {
            // Unlike the String overload, this stores the Optional as given; passing null here
            // leaves a null field that interprete would dereference.
            this.jobName = jobName;
            return this;
        }
               
        /**
         * Sets the job definition to be executed in the {@link JobComponent} under construction.
         * @param job job definition
         * @return {@link Builder}
         */
        public Builder setJobDefinition(final String job) {
            this.jobDefinition = job;
            return this;
        }
        
        /**
         * Sets the JobDefinitionId in the {@link JobComponent} under construction.
         * @param jobDefinitionId jobDefinitionId
         * @return {@link Builder}
         */
        public Builder setJobDefinitionId(final String jobDefinitionId) {
            this.jobDefinitionId = jobDefinitionId;
            return this;
        }

        /**
         * Sets the PDS Member/Job Name of the job in the {@link JobComponent} under construction.
         * @param datasetName dataset name
         * @return {@link Builder}
         */
        public Builder setDatasetName(final String datasetName) {
            this.datasetName = datasetName;
            return this;
        }

        /**
         * Sets the JobLocation of the {@link JobComponent} under construction.
         * @param jobLocation
         * @return {@link Builder}
         */
        public Builder setJobLocation(final JobLocation jobLocation) {
            this.jobLocation = jobLocation;
            return this;
        }

        /**
         * Sets the JobCodeCoverageXpediter of the {@link JobComponent} under construction.
         * @param jobCodeCoverageXpediter of the {@link JobComponent} under constructionfor Job
         * @return {@link Builder}
         */
        public Builder setJobCodeCoverageXpediter(final boolean jobCodeCoverageXpediter) {
            this.jobCodeCoverageXpediter = jobCodeCoverageXpediter;
            return this;
        }
        
        /**
         * Sets the JCLStep inof the {@link JobComponent} under construction.
         * @param jCLStep for Job
         * @return {@link Builder}
         */
        public Builder setjCLStep(final String jCLStep) {
            this.jCLStep = jCLStep;
            return this;
        }
        
        /**
         * Sets the jobname for the {@link JobComponent} under construction.
         * @param jobNameCC for Job
         * @return {@link Builder}
         */
        public Builder setJobNameCC(final String jobNameCC) {
            this.jobNameCC = jobNameCC;
            return this;
        }
        
        /**
         * Sets the MainProgram of the {@link JobComponent} under construction.
         * @param mainProgram for Job
         * @return {@link Builder}
         */
        public Builder setMainProgram(final String mainProgram) {
            this.mainProgram = mainProgram;
            return this;
        }
        
        /**
         * Sets the ProgramType of the {@link JobComponent} under construction.
         * @param programType  for Job
         * @return {@link Builder}
         */
        public Builder setProgramType(final ProgramType programType) {
            this.programType = programType;
            return this;
        }

        /**
         * Sets the return code verification expression in the {@link JobComponent} under construction.
         * @param returnCodeVerify
         * @return {@link Builder}
         */
        public Builder setReturnCodeVerify(final Optional<String> returnCodeVerify) {
            this.returnCodeVerify = returnCodeVerify;
            return this;
        }
        
        /**
         * Sets the system abend code verification expression in the {@link JobComponent} under construction.
         * @param systemAbendCodeVerify
         * @return {@link Builder}
         */
        public Builder setSystemAbendCodeVerify(final Optional<String> systemAbendCodeVerify) {
            this.systemAbendCodeVerify = systemAbendCodeVerify;
            return this;
        }

        /**
         * Sets the user(user) abend code verification expression in the {@link JobComponent} under construction.
         * @param userAbendCodeVerify
         * @return {@link Builder}
         */
        public Builder setUserAbendCodeVerify(final Optional<String> userAbendCodeVerify) {
            this.userAbendCodeVerify = userAbendCodeVerify;
            return this;
        }
        
        /**
         * Sets the system abend code result in the {@link JobComponent} under construction.
         * @param resultSystemAbendCode
         * @return {@link Builder}
         */
        public Builder setResultSystemAbendCode(final Optional<String> resultSystemAbendCode) {
            this.resultSystemAbendCode = resultSystemAbendCode;
            return this;
        }

        /**
         * Sets the user(user) abend code result in the {@link JobComponent} under construction.
         * @param resultUserAbendCode
         * @return {@link Builder}
         */
        public Builder setResultUserAbendCode(final Optional<String> resultUserAbendCode) {
            this.resultUserAbendCode = resultUserAbendCode;
            return this;
        }

        /**
         * Sets the return code result in the {@link JobComponent} under construction.
         * @param resultReturnCode
         * @return {@link Builder}
         */
        public Builder setResultReturnCode(final Optional<String> resultReturnCode) {
            this.resultReturnCode = resultReturnCode;
            return this;
        }

        /**
         * Sets the halt execution flag in the {@link JobComponent} under construction.
         * @param haltExecution
         * @return {@link Builder}
         */
        public Builder setHaltExecution(final boolean haltExecution) {
            this.haltExecution = haltExecution;
            return this;
        }

        /**
         * {@inheritDoc}
         * @return {@link JobComponent}
         */
        @Override
        public JobComponent build() {
            // A null name becomes "" so log messages and exception texts built from getName()
            // never show "null".
            if (name == null) {
                name = ""; //$NON-NLS-1$
            }
            return new JobComponent(this);
        }

        /**
         * Sets the {@link JobComponent} under the process of construction from the passed in {@link JobComponent}.
         * 
         * @param jobComponent the existing {@link JobComponent} to extract values from
         * @return {@link Builder}
         */
        @Override
        public Builder fromExisting(final JobComponent jobComponent) {
            // Copies every field, including earlier result codes, so a builder made from an
            // already executed component starts with those results until interprete overwrites
            // them.
            return createBuilder()
                .setJobDefinition(jobComponent.getJobDefinition())
                .setJobDefinitionId(jobComponent.getJobDefinitionId())
                .setName(jobComponent.getName())
                .setJobName(jobComponent.getJobName())
                .setDescription(jobComponent.getDescription())
                .setDatasetName(jobComponent.getDatasetName())
                .setJobLocation(jobComponent.getJobLocation())
                .setJobCodeCoverageXpediter(jobComponent.isJobCodeCoverageXpediter())
                .setjCLStep(jobComponent.getjCLStep())
                .setMainProgram(jobComponent.getMainProgram())
                .setJobNameCC(jobComponent.getJobNameCC())
                .setProgramType(jobComponent.programType)
                // Verification report related
                .setReturnCodeVerify(jobComponent.getReturnCodeVerify())
                .setSystemAbendCodeVerify(jobComponent.getSystemAbendCodeVerify())
                .setUserAbendCodeVerify(jobComponent.getUserAbendCodeVerify())
                .setResultSystemAbendCode(jobComponent.getResultSystemAbendCode())
                .setResultUserAbendCode(jobComponent.getResultUserAbendCode())
                .setResultReturnCode(jobComponent.getResultReturnCode())
                .setHaltExecution(jobComponent.isHaltExecution())
                ;
        }
    }

    /**
     * @return a JobComponent builder.
     */
    public static Builder createBuilder() {
        return new Builder();
    }

    /**
     * Constructor.
     * 
     * @param builder builder
     */
    private JobComponent(Builder builder) {
        // A job component has no backing syntax node, so the parent receives absent.
        super(Optional.absent());
        this.jobDefinition = builder.jobDefinition;
        this.name = builder.name;
        this.jobName = builder.jobName;
        this.description = builder.description;
        this.jobDefinitionId = builder.jobDefinitionId;
        this.datasetName = builder.datasetName;
        this.jobLocation = builder.jobLocation;

        this.jobCodeCoverageXpediter = builder.jobCodeCoverageXpediter;
        this.jCLStep = builder.jCLStep;
        this.mainProgram = builder.mainProgram;
        this.jobNameCC = builder.jobNameCC;

        this.programType = builder.programType;

        this.returnCodeVerify = builder.returnCodeVerify;
        this.systemAbendCodeVerify = builder.systemAbendCodeVerify;
        this.userAbendCodeVerify = builder.userAbendCodeVerify;
        this.resultSystemAbendCode = builder.resultSystemAbendCode;
        this.resultUserAbendCode = builder.resultUserAbendCode;
        this.resultReturnCode = builder.resultReturnCode;
        this.haltExecution = builder.haltExecution;
    }

    /** {@inheritDoc} */
    @Override
    public JobComponent interprete(IExecutionContext ctx, IProgressMonitor pmonitor) throws ExecutionStoppedException {
        ILogger logger = ctx.getLogger();
        // interprete never changes this component; it builds and returns a new one holding the
        // substituted values and the result codes.
        logger.log(COMPONENT_ID, INFO, "Interpreting JOB: ", getName());
        // The builder starts as a copy of this component so that fields not touched below pass
        // through unchanged to the result.
        JobComponent.Builder builder = JobComponent.createBuilder().fromExisting(this);
        
        // substitute variables if present
        String newJobDef = null;
        // Only a present job name that contains a variable is substituted; otherwise the copied
        // name is used as is.
        if (jobName.isPresent() && VariableSubstitution.containsVariable(jobName.get())) {
            try {
                builder.setJobName(VariableSubstitution.substituteVariables(jobName.get(), ctx));
            } catch(InvalidContextDataException | InvalidDataPathException e) {
                // A variable that cannot be resolved stops execution instead of submitting a job
                // with an unresolved name.
                throw new ExecutionStoppedException("It was not possible to execute the Job. it contains a variable in the job name that cannot be substituted. " + e.getMessage(), e);
            }
            logger.log(COMPONENT_ID, INFO, "  Variable substitution found in Job name, now substituted to ", builder.jobName.get());
        }
        
        // Only one of the three branches runs. A null jobLocation matches none of them and goes
        // straight to execution with the copied, unsubstituted values.
        if (jobLocation==JobLocation.JOBDEFINITIONID) {
            // A null or empty id is rejected before the context lookup, so the lookup never sees a
            // blank key.
            if (getJobDefinitionId() == null || getJobDefinitionId().length() <= 0) {
                throw new ExecutionStoppedException("Job definition id not specified");
            } else {
                logger.log(COMPONENT_ID, LOG, "Job definition id:", jobDefinitionId);
            }

            // getting JobDefinition from the Context
            Optional<JobDefinition> jobDefinitionResult = ctx.getJobDefinition(getJobDefinitionId());
            // An id with no matching definition in the context stops execution, since there would
            // be no JCL to submit.
            if (!jobDefinitionResult.isPresent()) {
                throw new ExecutionStoppedException("The Job component refers to a JobDefinition in the context that is not there, id:" + getJobDefinitionId());
            }

            // Substitute variables in JobDefinition
            newJobDef = jobDefinitionResult.get().getContent();
            // substitute variables if present
            if (VariableSubstitution.containsVariable(newJobDef)) {
                // The JCL is logged before substitution only at VERBOSE level, keeping the raw
                // text out of normal logs.
                logger.log(COMPONENT_ID, VERBOSE, "JCL before variable substitution: ", newJobDef);
                logger.log(COMPONENT_ID, INFO, "Variable substitution found in Job JCL, now substituted");
                try {
                    newJobDef = VariableSubstitution.substituteVariables(newJobDef, ctx);
                } catch(InvalidContextDataException | InvalidDataPathException e) {
                    throw new ExecutionStoppedException("It was not possible to execute the Job. it contains a variable that cannot be substituted. " + e.getMessage(), e);
                }
            }
            // The substituted JCL is stored in the builder, so the returned component holds the
            // resolved text while this component keeps the template.
            builder.setJobDefinition(newJobDef);
        
            logger.log(COMPONENT_ID, LOG, "Job definition to be executed:\n", newJobDef);
        } else if (jobLocation==JobLocation.JOBDEFINITION) {
            // Inline JCL must be non-empty; null and "" both stop execution.
            if (getJobDefinition() == null || getJobDefinition().length() <= 0) {
                throw new ExecutionStoppedException("Job definition not specified");
            }
            newJobDef = getJobDefinition();
            // substitute variables if present
            if (VariableSubstitution.containsVariable(newJobDef)) {
                logger.log(COMPONENT_ID, VERBOSE, "JCL before variable substitution: ", newJobDef);
                logger.log(COMPONENT_ID, INFO, "Variable substitution found in Job JCL, now substituted");
                try {
                    newJobDef = VariableSubstitution.substituteVariables(newJobDef, ctx);
                } catch(InvalidContextDataException | InvalidDataPathException e) {
                    throw new ExecutionStoppedException("It was not possible to execute the Job. it contains a variable that cannot be substituted. " + e.getMessage(), e);
                }
            }
            builder.setJobDefinition(newJobDef);
        
            logger.log(COMPONENT_ID, LOG, "Job definition to be executed:\n", newJobDef);
        } else if (jobLocation==JobLocation.DATASET) {
            // A null or empty dataset name stops execution before any substitution is attempted.
            if (getDatasetName() == null || getDatasetName().length() <= 0) {
                throw new ExecutionStoppedException("The Job component refers to a empty File/Dataset value");
            }
            if (VariableSubstitution.containsVariable(getDatasetName())) {
                logger.log(COMPONENT_ID, VERBOSE, "File/Dataset before variable substitution: ", getDatasetName());
                try {
                    builder.setDatasetName(VariableSubstitution.substituteVariables(getDatasetName(), ctx));
                } catch(InvalidContextDataException | InvalidDataPathException e) {
                    throw new ExecutionStoppedException("It was not possible to execute the Job. it contains a variable in the File/Dataset that cannot be substituted. " + e.getMessage(), e);
                }
                // This logs builder.datasetName, the substituted value, not the original getter
                // value.
                logger.log(COMPONENT_ID, INFO, "Variable substitution found in File/Dataset, now substituted to ", builder.datasetName);
            }
            // Upper-casing happens after substitution, so values that come from variables are
            // upper-cased as well. When no variable is present the builder still holds the
            // original name copied by fromExisting, so that value is upper-cased too.
            builder.setDatasetName(DatasetNameUtil.datasetToUpperCase(builder.datasetName));
            
            logger.log(COMPONENT_ID, INFO, "The Job in File/Dataset ",builder.datasetName," will be executed");
        }

        // Xpediter Code Coverage
        if (builder.jobCodeCoverageXpediter) {
            
            // When code coverage is requested but the context debugger is not the Xpediter
            // coverage type, only a warning is logged and the job still runs without coverage.
            if (ctx.getDebuggerType()!=IContext.DebugType.CCEXPEDITER) {
                logger.log(COMPONENT_ID, WARNING, "Xpediter Code Coverage not activated in the exeution context. Code Coverage for Job will not be collected.");
            } else {
                // These checks throw IllegalArgumentException, not ExecutionStoppedException, so a
                // missing JCL step or main program is reported differently from the other failures
                // in this method.
                Preconditions.checkArgument(!isNullOrEmpty(builder.jCLStep), "JCL Step must be specified to run Code Coverage for Job");
                Preconditions.checkArgument(!isNullOrEmpty(builder.mainProgram), "Main Program must be specified to run Code Coverage for Job");

                String jobNameCC = builder.jobNameCC;
                if (isNullOrEmpty(builder.jobNameCC)) {
                    // A missing coverage job name defaults to the user id followed by "J"; for
                    // example, user id "ABC1" gives "ABC1J".
                    jobNameCC = ctx.getUserId()+"J"; // user id + "J"
                }
                
                try {
                    // The MBF request has to be created before the job is submitted below, so that
                    // coverage is already set up when the job runs.
                    XpediterCodeCoverageUtil.createMBFRequest(ctx, builder.mainProgram, "Job", jobNameCC, builder.jCLStep, builder.programType, logger, false);
                } catch (Exception e1) {
                    // Any failure while creating the coverage request stops execution, so the job
                    // is not run without the coverage that was asked for.
                    throw new ExecutionStoppedException("Error creating MBF record for Code Coverage :"+e1.getMessage(), e1);
                }
            }
        }

        // Execute the Job or the JCL in the dataset
        try {
            // For DATASET the dataset name is passed in place of JCL text; the environment tells
            // the two apart by the jobLocation argument.
            if (builder.jobLocation==JobLocation.DATASET) {
                ctx.getEnvironment().executeJob(ctx, builder.datasetName, builder.jobLocation, builder.jobName,false, pmonitor);
            } else {
                ctx.getEnvironment().executeJob(ctx, builder.jobDefinition, builder.jobLocation, builder.jobName, false, pmonitor);
            }
            // The message is passed as the second argument and the severity last, which is the
            // reverse of the argument order used by the other log calls here.
            logger.log(COMPONENT_ID, "Successfully executed job: " + getName(), INFO);
        } catch (Exception e) {
            // Any failure to submit, checked or unchecked, is wrapped so callers only have to
            // handle ExecutionStoppedException.
            throw new ExecutionStoppedException("It was not possible to start the Job with name "+ getName()+". " + e.getMessage(), e);
        }
        
        // read return code, abend codes from the ctx.getExecutionCache().getDataCache("returncode");
        if (ctx.getExecutionCache().getDataCache("returncode").isPresent()) //$NON-NLS-1$
        {
            builder.setResultReturnCode(ctx.getExecutionCache().getDataCache("returncode").get().getValue());
        }
        if (ctx.getExecutionCache().getDataCache("abendcode").isPresent()) //$NON-NLS-1$
        {
            builder.setResultSystemAbendCode(ctx.getExecutionCache().getDataCache("abendcode").get().getValue());
        }
        if (ctx.getExecutionCache().getDataCache("abendreasoncode").isPresent()) //$NON-NLS-1$
        {
            // The "abendreasoncode" entry is stored as the user abend code result.
            builder.setResultUserAbendCode(ctx.getExecutionCache().getDataCache("abendreasoncode").get().getValue());
        }


        // The result component has to be built before verification, because the helper reads the
        // codes and expressions from it and the cache records results against it.
        JobComponent resultComponent = builder.build();

        // return code verification
        Optional<VerificationResult> verification1 = JobComponentHelper.verifyReturnCode(resultComponent, logger);
        // A verification result is recorded only when the helper returns one. The halt check below
        // treats any returned result as a failure.
        if (verification1.isPresent()) {
            ctx.getExecutionCache().addVerificationResult(resultComponent, verification1.get());
        }
        // system abend code verification
        Optional<VerificationResult> verification2 = JobComponentHelper.verifySystemAbendCode(resultComponent, logger);
        if (verification2.isPresent()) {
            ctx.getExecutionCache().addVerificationResult(resultComponent, verification2.get());
        }
        // abend user code verification
        Optional<VerificationResult> verification3 = JobComponentHelper.verifyUserAbendCode(resultComponent, logger);
        if (verification3.isPresent()) {
            ctx.getExecutionCache().addVerificationResult(resultComponent, verification3.get());
        }
        // signal stop execution if any verification result was reported
        if (haltExecution && (verification1.isPresent() || verification2.isPresent() || verification3.isPresent())) {
            logger.log(COMPONENT_ID, VERIFY, "Job return/abend codes where not verified to be acceptable. Now signaling to stop the execution.");
            // The stop is set with no message.
            ctx.getExecutionCache().setStopExecutionNow(Optional.absent());
        }

        return resultComponent;
    }

    /**
     * @return the job definition
     */
    public String getJobDefinition() {
        return jobDefinition;
    }

    /**
     * @return the JobDefinitionId
     */
    public String getJobDefinitionId() {
        return jobDefinitionId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public boolean isJobCodeCoverageXpediter() {
        return jobCodeCoverageXpediter;
    }

    public ProgramType getProgramType() {
        return programType;
    }

    public String getjCLStep() {
        return jCLStep;
    }

    public String getMainProgram() {
        return mainProgram;
    }
    
    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @param jobDefinition the job definition
     */
    public void setJobDefinition(final String jobDefinition) {
        this.jobDefinition = jobDefinition;
    }

    /**
     * @param jobDefinitionId the JobDefinitionId to set
     */
    public void setJobDefinitionId(final String jobDefinitionId) {
        this.jobDefinitionId = jobDefinitionId;
    }

    /**
     * The name differs from the builder's setJobCodeCoverageXpediter, but both set the same flag.
     */
    public void setCodeCoverageXpediter(final boolean codeCoverageXpediter) {
        this.jobCodeCoverageXpediter = codeCoverageXpediter;
    }

    public void setProgramType(final ProgramType programType) {
        this.programType = programType;
    }

    public void setjCLStep(final String jCLStep) {
        this.jCLStep = jCLStep;
    }

    public void setMainProgram(final String mainProgram) {
        this.mainProgram = mainProgram;
    }

    /**
     * @param jobnameCC the Code Coverage jobname to set
     */
    public void setJobnameCC(final String jobnameCC) {
        this.jobNameCC = jobnameCC;
    }

    /**
     * {@inheritDoc}
     * @return <code>Optional.absent()</code>
     */
    @Override
    public Optional<IDataContainer> getReferencableData() {
        // A job exposes no data that other components can reference.
        return Optional.absent();
    }

    /** 
     * {@inheritDoc} 
     * @return 'Job'
     */
    @Override
    public String getLangTypeId() {
        return COMPONENT_ID;
    }

    /** {@inheritDoc} */
    @Override
    public List<? extends IASTNode> getChildren() {
        // A job is a leaf node in the component tree.
        return Collections.emptyList();
    }

    /**
     * @return the name of the job in the {@link JobComponent}
     */
    public Optional<String> getJobName() {
        return jobName;
    }

    /**
     * @return the PDS Member name
     */
    public String getDatasetName() {
        return datasetName;
    }

    /**
     * @param datasetName the dataset name to set
     */
    public void setPdsMember(final String datasetName) {
        this.datasetName = datasetName;
    }

    /**
     * @return the jobLocation
     */
    public JobLocation getJobLocation() {
        return jobLocation;
    }

    /**
     * @param jobLocation the jobLocation to set
     */
    public void setJobLocation(final JobLocation jobLocation) {
        this.jobLocation = jobLocation;
    }

    /**
     * @return the jobNameCC
     */
    public String getJobNameCC() {
        return jobNameCC;
    }

    /**
     * @return the returnCodeVerify
     */
    public Optional<String> getReturnCodeVerify() {
        return returnCodeVerify;
    }

    /**
     * @return the systemAbendCodeVerify
     */
    public Optional<String> getSystemAbendCodeVerify() {
        return systemAbendCodeVerify;
    }

    /**
     * @return the userAbendCodeVerify
     */
    public Optional<String> getUserAbendCodeVerify() {
        return userAbendCodeVerify;
    }

    /**
     * @return the systemAbendCode
     */
    public Optional<String> getResultSystemAbendCode() {
        return resultSystemAbendCode;
    }

    /**
     * @return the userAbendCode
     */
    public Optional<String> getResultUserAbendCode() {
        return resultUserAbendCode;
    }

    /**
     * @return the resultReturnCode
     */
    public Optional<String> getResultReturnCode() {
        return resultReturnCode;
    }

    public boolean isHaltExecution() {
        return haltExecution;
    }

}
