/*
 * Runs a data specification against a repository through the File-AID API and waits for the run to
 * end. initiate must be called first: it copies the server address, port, logger, timeout and test
 * context into fields that executeRequest reads. executeRequest sets up the API environment only
 * when running under the CLI and creates an execution context. It registers a status handler,
 * starts the run, then polls that handler every three seconds until it reports completion or the
 * timeout passes. The handler's messages end up in msglines, which getMsglines returns.
 */
package com.elnetec.xatester.enterprisedata;

import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.ERROR;
import static com.elnetec.xatester.xaunit.execution.ILogger.Severity.VERBOSE_E;

import com.elnetec.fileaid.common.api.IFileAidExApiService;
import com.elnetec.fileaid.common.api.IFileAidExUiApiService;
import com.elnetec.fileaid.common.api.assets.EngineCompatibilityType;
import com.elnetec.fileaid.common.api.assets.IRepository;
import com.elnetec.fileaid.common.api.assets.ISpecification;
import com.elnetec.fileaid.common.api.assets.SpecificationType;
import com.elnetec.fileaid.common.api.environment.IFileAidExApiEnvironment;
import com.elnetec.fileaid.common.api.exceptions.FileAidEnvironmentValidationException;
import com.elnetec.fileaid.common.api.exceptions.FileAidException;
import com.elnetec.fileaid.common.api.exceptions.FileAidExecutionException;
import com.elnetec.fileaid.common.api.exceptions.FileAidManagerConnectionException;
import com.elnetec.fileaid.common.api.exceptions.FileAidRepositoryNotFoundException;
import com.elnetec.fileaid.common.api.execution.IExecSvrExecutionContext;
import com.elnetec.fileaid.common.api.execution.IExecutionProvider;
import com.elnetec.fileaid.common.api.execution.IRdxExecutionContext;
import com.elnetec.fileaid.ex.common.api.impl.FileAidExApiServiceImpl;
import com.elnetec.fileaid.ex.common.api.impl.assets.ExecutionHost;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.util.CLIUtil;
import com.google.common.base.Optional;

import java.util.List;

public class EnterpriseDataExecutor {

	private IExecutionContext context;
	private String host;
	private Integer port;
	private List<String> jCLJobCard;
	private String highLevelQualifier;
	private ILogger logger;
	private String COMPONENT_ID;
	private int jobTimeoutSeconds;
	StringBuffer msglines;
	private IFileAidExApiService service;
	
	public EnterpriseDataExecutor(){
		
	}
	/**
	 * Must run before executeRequest, because logger, context, host and port are all read there;
	 * without it the first logger call throws NullPointerException.
	 */
	public void initiate(IExecutionContext context, List<String> jCLJobCard, String highLevelQualifier) {
		host = context.getEnvironment().getServerAddress();
		port = context.getEnvironment().getServerSocketPort();
		this.jCLJobCard = jCLJobCard;
		this.highLevelQualifier = highLevelQualifier;
		COMPONENT_ID = "EnterpriseData";
		logger = context.getLogger();
		// Stored in seconds; executeRequest multiplies it by 1000 to get the polling budget in
		// milliseconds.
		jobTimeoutSeconds = context.getTimeout();
		msglines = new StringBuffer();
		this.context = context;

	}

	/**
	 * specificationType and selectedEngineCompat must be exact enum constant names, or valueOf
	 * throws IllegalArgumentException. An unsuccessful run returns normally after flagging the
	 * scenario to stop, while environment errors, execution errors and timeouts throw
	 * ExecutionStoppedException.
	 */
	public void executeRequest(String repository,String specification,String specificationType,String selectedEngineCompat) throws Exception {

		logger.log(COMPONENT_ID,VERBOSE_E, "Create instance of service");
		service  = FileAidExApiServiceImpl.getInstance();
		
		logger.log(COMPONENT_ID,VERBOSE_E, "Create instance of executionProvider");		
		IExecutionProvider executionProvider = service.getExecutionProvider();
				
		IFileAidExApiEnvironment environment =  service.createApiEnvironment();
			
		com.elnetec.fileaid.common.api.execution.IExecutionContext executionContext = null;

		// Only the command-line path configures the environment here. The license URL, manager
		// host and port, workspace and credentials all come from the test context, and calling
		// get() on any absent optional value throws.
		if(CLIUtil.isFTRunningCLI()){
			try{
				logger.log(COMPONENT_ID,ILogger.Severity.INFO,"Enterprise Data executing under CLI");
			
				// The cloud form of the license check is used only when both customer id and site
				// id are present; otherwise only the CES URL is passed.
				if(context.getCustomerid().isPresent() && context.getSiteid().isPresent()){ 
					logger.log(COMPONENT_ID,VERBOSE_E, "CES cloud based license check");
					environment.setCesPreferences(context.getCesURL().get(), true, context.getCustomerid().get(), context.getSiteid().get());
				}else{
					logger.log(COMPONENT_ID,VERBOSE_E, "CES license check");
					environment.setCesPreferences(context.getCesURL().get());
				}	
				logger.log(COMPONENT_ID,VERBOSE_E, "File-AID Service host:",context.getFileAidServiceIp().get()," port:",context.getFileAidServicePort().get());
				environment.setManagerConnection(context.getFileAidServiceIp().get(),Integer.valueOf(context.getFileAidServicePort().get()));
		
				logger.log(COMPONENT_ID,VERBOSE_E, "File-AID Workspace:",context.getFileAidWorkspace().get());		
				environment.setWorkingDirectory(context.getFileAidWorkspace().get());

				environment.setCredentials(context.getUserId(),context.getPassword());

				service.setApiEnvironment(environment);
			}
			catch(FileAidEnvironmentValidationException favex){
				throw new ExecutionStoppedException("Enterprise Data Specification validation exception :" + favex.getMessage(),favex);
			}catch(FileAidException fex){
				throw	new ExecutionStoppedException("Enterprise Data Specification exception :" + fex.getMessage(),fex);
			}		
		}

		// An RDX context is created on every path. Under the CLI it is the one executed, while
		// outside the CLI the block below may replace it.
		executionContext = executionProvider.createExecutionContext(EngineCompatibilityType.RDX);

		logger.log(COMPONENT_ID,VERBOSE_E, "Create instance of specType");
		
		SpecificationType specType = SpecificationType.valueOf(specificationType);
		EngineCompatibilityType engineCompatibilityType = EngineCompatibilityType.valueOf(selectedEngineCompat);

		ISpecification executeSpec = service.createSpecificationObject(specification, specType, engineCompatibilityType); 

		// Outside the CLI the context is created again for the chosen engine and filled from
		// preferences through the UI service held in LocalServiceRegistry. An engine name matching
		// neither branch keeps the RDX context made above.
		if(! CLIUtil.isFTRunningCLI() ){
			if(selectedEngineCompat.equals(EngineCompatibilityType.RDX.toString())){
				logger.log(COMPONENT_ID,VERBOSE_E, "Populate context for ",EngineCompatibilityType.RDX.toString());				
				executionContext = executionProvider.createExecutionContext(EngineCompatibilityType.RDX);
				loadRdxExecutionContext((IRdxExecutionContext) executionContext);
			}else if(selectedEngineCompat.equals(EngineCompatibilityType.EXECSVR.toString())){
				logger.log(COMPONENT_ID,VERBOSE_E, "Populate context for ",EngineCompatibilityType.EXECSVR.toString());				
				executionContext = executionProvider.createExecutionContext(EngineCompatibilityType.EXECSVR);
				loadExecSvrExecutionContext((IExecSvrExecutionContext) executionContext);
			}
		}

		logger.log(COMPONENT_ID,VERBOSE_E, "Set ExecutionEngine for host:",host," port:",port);						

		// The engine host and port are the server address and socket port that initiate read from
		// the test environment.
		executionContext.setExecutionEngine(new ExecutionHost(specification, null, host, port));
		
		// The job card and the high-level qualifier are the values passed to initiate.
		logger.log(COMPONENT_ID,VERBOSE_E, "Set JCLJobCard");									
		((IRdxExecutionContext)executionContext).setJCLJobCard(jCLJobCard);
		logger.log(COMPONENT_ID,VERBOSE_E, "Set DSNHighLevelQualifier");												
		((IRdxExecutionContext)executionContext).setDSNHighLevelQualifier(highLevelQualifier);
		
		logger.log(COMPONENT_ID,VERBOSE_E, "Create repository object");									
		IRepository repo = service.createRepositoryObject(repository);

		// The handler is attached before execute is called; the polling loop and the result check
		// below read its completion flag, success flag and messages.
		ApiExecutionStatusHandler statusHandler = new ApiExecutionStatusHandler(COMPONENT_ID,logger);
		executionContext.addExecutionEventHandler(statusHandler);
		
		logger.log(COMPONENT_ID,ILogger.Severity.INFO,"Enterprise Data executing");
		
		try {
			executionProvider.execute(executeSpec, repo, executionContext);
		} catch(FileAidManagerConnectionException fce){
			throw new ExecutionStoppedException("Enterprise Data execute exception :" + fce.getMessage(),fce);
		} catch (FileAidRepositoryNotFoundException fre) {
			throw new ExecutionStoppedException("Enterprise Data execute exception :" + fre.getMessage(),fre);
		} catch (FileAidExecutionException fee) {
			throw new ExecutionStoppedException("Enterprise Data execute exception :" + fee.getMessage(),fee);
		} catch (FileAidException fae) {
			throw new ExecutionStoppedException("Enterprise Data execute exception :" + fae.getMessage(),fae);
		}
		
		// Poll the status handler until the execution completes or the timeout elapses
		int dTms = 3000;		
		// With a 60-second timeout, waitTime is 60000 ms, so the loop sleeps at most 20 times for
		// 3000 ms each.
		int waitTime = (jobTimeoutSeconds *1000);
		// A timeout of zero or less skips the loop entirely, so the check below runs at once.
		// Completion is tested only after each sleep, which means a finished run is noticed up to
		// three seconds late.
		for(int time = 0;time < waitTime; time+=dTms){
			try{
				logger.log(COMPONENT_ID,VERBOSE_E, "Checking status on Enterprise Data execution");

				Thread.sleep(dTms);
			}	
			catch(InterruptedException e){  
				// An interrupt ends polling early, and the completion check below then decides
				// between handling the result and throwing the timeout exception.
				break;  
			}
			if(statusHandler.isCompleted())break;
		}

		//Check whether job has finished or timed out

		if(statusHandler.isCompleted()){
			// The buffer created in initiate is replaced by the handler's buffer, so getMsglines
			// returns the run's messages after completion.
			msglines = statusHandler.getMsglines();
			if(!statusHandler.isSuccessful()){
				// A failed run does not throw here. Instead it stores a stop request, carrying the
				// handler's messages, in the execution cache for the scenario runner.
				context.getExecutionCache().setStopExecutionNow(Optional.of(new Exception("Enterprise Data Specification execution was unsuccesful. " + msglines.toString())));
				logger.log(COMPONENT_ID,ERROR, "Enterprise Data Specification execution was unsuccesful. The test scenario execution is now stopped.");
			}
			return;
		}else{		
			// Reached when time ran out, or polling was interrupted, before the handler reported
			// completion.
			throw new ExecutionStoppedException("Enterprise Data Specification execution has reached time out limit. Status unknown.");
		}

	}

	/**
	 * Both loaders take the UI service from LocalServiceRegistry; if no service was set there, the
	 * call on it throws NullPointerException.
	 */
	private void loadRdxExecutionContext(IRdxExecutionContext ctx){

		IFileAidExUiApiService uiService = LocalServiceRegistry.getInstance().getFaUiApiService();		
		logger.log(COMPONENT_ID,VERBOSE_E, "PopulateExecutionContext");						
		uiService.populateExecutionContextFromPreferences(ctx);
	}
	
	private void loadExecSvrExecutionContext(IExecSvrExecutionContext ctx){

		IFileAidExUiApiService uiService = LocalServiceRegistry.getInstance().getFaUiApiService();
		logger.log(COMPONENT_ID,VERBOSE_E, "PopulateExecutionContext");						
		uiService.populateExecutionContextFromPreferences(ctx);
	}
	
	/**
	 * Before a completed run, this returns the empty buffer from initiate.
	 */
	public StringBuffer getMsglines(){
		return msglines;
	}
}
