/*
 * Defines a test component that carries a repository, a specification, a specification type and an
 * engine compatibility type, copied in and out through the nested Builder. interprete checks the
 * required values, and also the connection settings when running from the command line. It then
 * builds a job card from a local template or a built-in default, applies variable substitution,
 * and hands the card lines and the user's high-level qualifier to the executor. It returns a new
 * component with the same settings plus the executor's result message.
 */
package com.elnetec.xatester.enterprisedata;

import com.elnetec.totaltest.common.platform.util.JobNameChecker;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.AbstractXaComposite;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.util.CLIUtil;
import com.elnetec.xatester.xaunit.util.JCLGenerator;
import com.elnetec.xatester.xaunit.util.JCLUtil;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class EnterpriseDataComponent extends AbstractXaComposite {

	/**
	 * Used as the source of every log message here and returned as the language type id.
	 */
	public static final String COMPONENT_ID = "EnterpriseData";
	private String repository;
	private String specification;
	private String specificationType;
	private String engineCompatibilityType;
	private String resultMessage;
	/**
	 * Created by the constructor; interprete calls initiate on it first and then executeRequest.
	 */
	protected EnterpriseDataExecutor executor;
	
	/**
	 * Holds the values for a new component; fromExisting lets interprete start from a copy of the
	 * current one.
	 */
	static public class Builder implements IXaComponentBuilder<EnterpriseDataComponent> {

		private String repository;
		private String specification;
		private String specificationType;
		private String engineCompatibilityType;
		private String description;
		private String resultMessage;
	
		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		
		public Builder setRepository(String repository) {
			this.repository = repository;
			return this;
		}

		
		public Builder setSpecificationType(String specificationType) {
			this.specificationType = specificationType;
			return this;
		}
		
		public Builder setSpecification(String specification) {
			this.specification = specification;
			return this;
		}
		
		
		public Builder setEngineCompatibilityType(String engineCompatibilityType) {
			this.engineCompatibilityType = engineCompatibilityType;
			return this;
		}
		
		public Builder setResultMessage(String resultMessage){
			this.resultMessage = resultMessage;
			return this;
		}
		

		/**
		 * Copies all six values, including description and resultMessage; setters called
		 * afterwards override them.
		 */
		@Override
		public Builder fromExisting(EnterpriseDataComponent component) {
			description = component.description;
			repository = component.repository;
			specification = component.specification;
			specificationType = component.specificationType;
			engineCompatibilityType = component.engineCompatibilityType;
			resultMessage = component.resultMessage;
			return this;
		}

		@Override
		public EnterpriseDataComponent build() {
			return new EnterpriseDataComponent(this);
		}
	}

	public static Builder createBuilder() {
		return new Builder();
	}

	/**
	 * Each component gets its own new executor; description is stored in the inherited field.
	 */
	public EnterpriseDataComponent(Builder builder) {
		super(Optional.absent());
		this.description = builder.description;
		this.repository = builder.repository;
		this.specification = builder.specification;
		this.specificationType = builder.specificationType;
		this.engineCompatibilityType = builder.engineCompatibilityType;
		this.resultMessage = builder.resultMessage;
		executor = new EnterpriseDataExecutor();
	}

	
	/* (non-Javadoc)
	 * @see com.elnetec.xatester.xaunit.ast.IXaComponent#interprete(com.elnetec.xatester.xaunit.execution.IExecutionContext, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public EnterpriseDataComponent interprete(IExecutionContext context,
			IProgressMonitor pmonitor) throws ExecutionStoppedException,
			InterruptedException {
		// The builder starts as a copy of this component, so the returned result differs only by
		// its result message.
		ILogger logger = context.getLogger();
		EnterpriseDataComponent.Builder builder = EnterpriseDataComponent
				.createBuilder().fromExisting(this);
		// Only these three values are required at run time; an empty repository is rejected by the
		// validator but not here.
		if(Strings.isNullOrEmpty(specification)){
			throw new ExecutionStoppedException("Cannot execute Enterprise Data Specification. No specification has been defined.");
		}
		if(Strings.isNullOrEmpty(specificationType)){
			throw new ExecutionStoppedException("Cannot execute Enterprise Data Specification. No specificationType has been defined.");
		}
		if(Strings.isNullOrEmpty(engineCompatibilityType)){
			throw new ExecutionStoppedException("Cannot execute Enterprise Data Specification. No engineCompatibilityType has been defined.");		}
	
		// From the command line, all four service settings must be present before any job card
		// work begins.
		if (CLIUtil.isFTRunningCLI()){
			if(!context.getCesURL().isPresent()){
				throw new ExecutionStoppedException("Cannot execute Enterprise Data Specification in CLI. No CES URL has been specified.");
			}
			if(!context.getFileAidServiceIp().isPresent()){
				throw new ExecutionStoppedException("Cannot execute Enterprise Data Specification in CLI. No File-AID service Host/IP address has been specified.");
			}
			if(!context.getFileAidServicePort().isPresent()){
				throw new ExecutionStoppedException("Cannot execute Enterprise Data Specification in CLI. No File-AID service port has been specified.");
			}
			if(!context.getFileAidWorkspace().isPresent()){
				throw new ExecutionStoppedException("Cannot execute Enterprise Data Specification in CLI. No File-AID service workspace has been specified.");
			}
		}
		logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Interpreting Enterprise Data Specification for host:", context.getEnvironment().getServerAddress(), " repository: ", repository,	" specification:", specification);
		List<String> jCLJobCard = new ArrayList<String>();
		String highLevelQualifier = context.getUserId().toUpperCase();
		//generate JCL and submit job
		try {
			// load the jcl template from the data directory in the unit test
			IPath xaunitPath = context.getXaUnitPath().get().removeLastSegments(2);
			// Drops the last two segments of the unit's path and looks for JCL/JobCard.jcl there;
			// for example, /p/tests/a.xaunit yields /p/JCL/JobCard.jcl.
			IPath optionalLocalJCLTemplate = xaunitPath.append("JCL").append( IEnvironment.SkeletonType.JobCard.name()).addFileExtension("jcl");
			Optional<String> skeleton = JCLUtil.jclSkeletonChooser(context, IEnvironment.SkeletonType.JobCard,
					Optional.<IPath> of(optionalLocalJCLTemplate), logger,
					COMPONENT_ID);
			String jobCard;
			// An absent skeleton means the built-in card is used.
			if (!skeleton.isPresent()) {
				logger.log(COMPONENT_ID, ILogger.Severity.INFO,
						"Using default JobCard");
				// The default card keeps the ${userId} and ${accountingInfo} placeholders for the
				// generation and substitution steps that follow.
				jobCard = "//${userId} JOB ('${accountingInfo}'),'TOPAZTST ED',NOTIFY=&SYSUID,CLASS=A,\n"
						+ "//      MSGCLASS=R,REGION=0M\n"
						+ "//*\n"
						+ "//* Jobcard Enterprise Data\n";
			} else {
				//clean the JCL
				logger.log(COMPONENT_ID, ILogger.Severity.INFO,
						"Using local JobCard to submit Enterprise Data specification");
				jobCard = JCLGenerator.clean(skeleton.get());
			}

			logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE_E,
					"Job card before variable substitution:\n", jobCard);
			// Applies the environment's skeleton properties first; any ${userId} still left
			// afterwards is handled next.
			String generatedFromConnection = JCLGenerator.generateJCL(jobCard,
					context.getEnvironment().getSkeletonProperties(), logger);
			// A leftover ${userId} is replaced by a job name generated from the cached "userId"
			// value with "X", not by the raw user id.
			if(generatedFromConnection.contains("${userId}")){
				Optional<IDataContainer> data = context.getExecutionCache().getDataCache("userId");
				if(!data.isPresent()){
					throw new InvalidContextDataException(StringUtils.join(new String[]{"The variable userId is refered from variable substitution but it is not present in the execution. Please correct the test scenario to have a variable of that id or change the substitution"} ));
				}
				// An absent unit path or an absent cached value throws here or above, which the
				// catch below turns into an execution stop.
				String userId = data.get().getValue().get();
				String jobname = JobNameChecker.generate(userId, "X");
				generatedFromConnection = StringUtils.replace(generatedFromConnection, "${userId}", jobname); 
			}
			// Resolves any remaining variables from the execution context.
			String jobcard = VariableSubstitution.substituteVariables(generatedFromConnection, context);
			logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE_E,
					"Job card after variable substitution:\n", jobcard);
			
			// StringUtils.split drops empty tokens, so blank lines disappear; Arrays.asList
			// returns a fixed-size list.
			jCLJobCard = Arrays.asList(StringUtils.split(jobcard, "\n"));


		} catch (final Exception e) {
			// Any failure while building the card is logged and rethrown carrying e's message and
			// e's own cause.
			logger.log(COMPONENT_ID, ILogger.Severity.ERROR,
					"Error setting up JobCard for EnterpriseData ",
					e.getMessage());

			throw new ExecutionStoppedException(e.getMessage(), e.getCause());
		}
		logger.log(COMPONENT_ID, ILogger.Severity.INFO,
				"Submitting Enterprise Data Specification to host "
						+ context.getEnvironment().getServerAddress());
		
		//for debugging, log everything we're sending to API in VERBOSE mode
		logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
				"Submitting Enterprise Data Specification with values...");
			// specificationType was checked non-empty above, so calling toString on it here cannot
			// hit null.
			logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
					"Host:", context.getEnvironment().getServerAddress(),
					" Port:", context.getEnvironment().getServerSocketPort(), " Repository:", repository,
					" Specification:", specification, " SpecificationType:", specificationType.toString(), " EngineCompatibilityType:", engineCompatibilityType);
			// Each job card line is logged on its own at verbose level.
			final Iterator<String> iterator = jCLJobCard.iterator();
			logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
					"JCLJobCard:");
		while (iterator.hasNext()) {
			final String line = iterator.next();
			logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE, line);
		}
		
		logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE,
			"HighLevelQualifier:",
			highLevelQualifier);
		
		
		//initiate executor
		executor.initiate(
				context,
				jCLJobCard, highLevelQualifier);

		//execute Enterprise Data Specification through executor
		try {
			// The result message is read from the executor's buffer only when the request returns
			// normally; any exception becomes an execution stop whose message is prefixed.
			executor.executeRequest(repository, specification, specificationType, engineCompatibilityType);
			builder.setResultMessage(executor.getMsglines().toString());
		} catch (Exception e) {
			throw new ExecutionStoppedException("Error executing Enterprise Data Specification. Error: " + e.getMessage(), e);
		}

		// Returns a new component; this instance is left unchanged.
		return builder.build();
	}
	

	/* (non-Javadoc)
	 * @see com.elnetec.xatester.xaunit.ast.IXaComponent#getReferencableData()
	 */
	@Override
	public Optional<IDataContainer> getReferencableData() {
		//nothing to return at this point
		return Optional.absent();
	}

	/* (non-Javadoc)
	 * @see com.elnetec.xatester.xaunit.extensions.AbstractXaComponent#getLangTypeId()
	 */
	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}
	
	public String getRepository(){
		return repository;
	}

	public String getSpecification() {
		return specification;
	}

	public String getSpecificationType() {
		return specificationType;
	}

	public String getEngineCompatibilityType() {
		return engineCompatibilityType;
	}

	public String getDescription () {
        return description;
    }

	/**
	 * Null unless it was set through the builder, for example by a completed interprete.
	 */
	public String getResultMessage(){
		return resultMessage;
	}
}
