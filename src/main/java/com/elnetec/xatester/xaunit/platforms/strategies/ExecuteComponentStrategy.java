/*
 * Builds, checks and runs a host request that executes one component, then collects its results.
 * The constructor gathers component metadata, extension data, environment settings, references,
 * debugger options, remote file compares, mockups and datasets to delete into the shared
 * HostRequestMessage builder. It then builds a trial message and validates it, so bad
 * configuration fails before anything is sent. submit uploads the input XML and, when present,
 * mockup data, mockup selection rules and a post SQL select statement through the inherited
 * hostCommunicator. retrieve and handleError read the inherited notificationMessage, so they rely
 * on it being set before they are called. retrieve stores job variables, compare results and the
 * post SQL result in the execution cache, returns the parsed output root, and always cleans up
 * host files.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.EncodingTypeVisitor;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IComponentType;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.CompareRule;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.exceptions.MDataDefinitionMetadataMissingException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IContext.DebugType;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.execution.IVerificationResult.VerifyType;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.extensiondata.DataExtension;
import com.elnetec.xatester.xaunit.extensiondata.DataExtensionHelper;
import com.elnetec.xatester.xaunit.extensions.ComponentType;
import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.elnetec.xatester.xaunit.extensions.VerifyRemoteFileComponent;
import com.elnetec.xatester.xaunit.platforms.HostNotificationMessage.EventType;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage.CallInterfaceType;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage.RequestBuilder;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage.RuntimeType;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessageValidator;
import com.elnetec.xatester.xaunit.platforms.RemoteCompareResult;
import com.elnetec.xatester.xaunit.simulation.MockupSelectionRuleHelper;
import com.elnetec.xatester.xaunit.simulation.SimulationHelper;
import com.elnetec.xatester.xaunit.util.ExtensionDataMapper;
import com.elnetec.xatester.xaunit.util.FTPHostClient.EncodingType;
import com.elnetec.xatester.xaunit.util.FTPHostClient.FileRetriever;
import com.elnetec.xatester.xaunit.util.ReferencesHelper;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Socket and FTP strategy whose result is the root Element of the module's output XML. The
 * builder, programExit and remoteCompareResults fields hold state for a single run, so one
 * instance serves one execution of one component.
 */
public class ExecuteComponentStrategy extends AbstractSocketandFTPStrategy<Element>{
   /**
    * Filled entirely by the constructor and exposed through getBuilder. submit, getEncoding and
    * isCicsAndUnicode read member names and the encoding type back from it, so the encoding must
    * be set here before any file transfer.
    */
   private final HostRequestMessage.ModuleExecuteBuilder builder = new HostRequestMessage.ModuleExecuteBuilder();
   private final IComponent component;

   /**
    * Present after construction, because the constructor rejects unknown types with Preconditions.
    * The unguarded get() calls in the constructor, getOutput and the log block rely on this.
    */
   private final Optional<IComponentType> componentType;
	/**
	 * Stays 0 until retrieve parses the host's exit code. It also stays 0 when that text cannot be
	 * parsed as a number.
	 */
	private int programExit;
	/**
	 * Starts empty and is filled only by retrieve, when the host reports VERIFICATION_FAILED.
	 */
	List<RemoteCompareResult> remoteCompareResults = new ArrayList<RemoteCompareResult>();
   /**
    * Input XML that submit uploads. It is also returned as the output for transaction components,
    * and it is parsed as the output in handleError when an expected abend occurs.
    */
   private final String input;
   
   
   /**
    * Returns the field itself rather than a copy, so callers see the results retrieve adds later
    * and can change the list.
    */
   public List<RemoteCompareResult> getRemoteCompareResults() {
		return remoteCompareResults;
	
   }


   /**
    * Throws IllegalArgumentException when metadata is missing or the component type is unknown. It
    * throws InvalidContextDataException for missing extension data, CICS restrictions, a missing
    * MQ manager, queue or transaction id, failed variable substitution, uncomputable compare rules
    * and incomplete code coverage settings.
    */
   public ExecuteComponentStrategy(IExecutionContext context, String hostUserDir, IComponent component, String input) throws InvalidContextDataException, IOException {
      super(hostUserDir, context);
      this.input = input;
      this.component = component;
      // Metadata is looked up by component name and must be present. Its type id selects the
      // ComponentType, and its data container can supply the transfer encoding.
      Optional<MComponentData> metaData = context.getMetaData(component.getComponentName());
      
      Preconditions.checkArgument(metaData.isPresent(), "No metadata is present for the component");
      componentType = ComponentType.fromId(metaData.get().getType());
     Preconditions.checkArgument(componentType.isPresent(), "Component type is not known: %s",metaData.get().getType());
      
      // This presence check guards the unguarded get() calls on the same extension data further
      // down, for the encoding value and the data builder.
      if(!context.getExtensionData(component.getComponentName()).isPresent()){
	         throw new InvalidContextDataException(StringUtils.join(new String[]{"No extensiondata for the module ", component.getComponentName(), " in the context"}));
	      }
      
      // An explicit "encoding" extension value takes precedence. Without one, a visitor over the
      // metadata data container derives the encoding. If neither exists, neither the communicator
      // nor the builder gets an encoding here. Both are set together, so transferred files and the
      // request agree.
      Optional<String> encodingStr = context.getExtensionData(component.getComponentName()).get().getValue("encoding");
      if (encodingStr.isPresent()){
    	  EncodingType encodingType = EncodingType.fromString(encodingStr.get());
          logger.log(tag, Severity.INFO, "Files will be transfered in encoding: " + encodingType.name());
          hostCommunicator.setEncodingType(encodingType);
          this.builder.setEncodingType(encodingType);
      }else if (metaData.get().getMDataContainer().isPresent()){
    	  EncodingTypeVisitor visitor = new EncodingTypeVisitor();
    	  metaData.get().getMDataContainer().get().accept(visitor);
    	  EncodingType encodingType = visitor.getEncodingType();
	      logger.log(tag, Severity.VERBOSE, "Files will be transfered in encoding: " + encodingType.name());
	      hostCommunicator.setEncodingType(encodingType);
	      this.builder.setEncodingType(encodingType);         
      }
 
      // These restrictions apply only to CicsEnvironmentType: no VerifyRemoteFile elements, no
      // snapshot data, no non-empty setup JCL and no datasets to delete. The CICS MQ type is not
      // checked by this block.
      if (context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsEnvironmentType){
          if (component.getVerifyRemoteFileComponents().size() > 0){
              throw new InvalidContextDataException(StringUtils.join(new String[]{"Component cannot contain VerifyRemoteFile elements when executed in a CICS environment"}));
          }
          if (component.getSnapshotData().size()>0){
          	throw new InvalidContextDataException(StringUtils.join(new String[]{"Component cannot contain DD name substitutions when executed in a CICS environment"}));
          }
          if (component.getSetup().isPresent() && !Strings.isNullOrEmpty(component.getSetup().get().getContent())){
          	throw new InvalidContextDataException(StringUtils.join(new String[]{"Component cannot contain setup JCL when executed in a CICS environment"}));
          }
          if (component.getSetup().isPresent() && component.getSetup().get().getDatasetsToDelete().size()>0){
          	throw new InvalidContextDataException(StringUtils.join(new String[]{"Component cannot contain datasets to delete when executed in a CICS environment"}));
          }          
      }
      
      
         // Starts from the component's extension data and merges in the values that the data
         // extensions for this component type and environment require. A missing required value
         // arrives as IllegalArgumentException and is rethrown as InvalidContextDataException with
         // its message kept.
         ExtensionData.Builder dataBuilder = ExtensionData.createBuilder().fromExisting(context.getExtensionData(component.getComponentName()).get());
      
         List<DataExtension> dataExtensions = DataExtensionHelper.getDataExtensionsForComponent(componentType.get(), context.getEnvironment().getEnvironmentType(), true);
         try{
            ExtensionDataMapper.updateExtensionDataFromEnvironment(dataExtensions, dataBuilder, context.getEnvironment());
         }catch(IllegalArgumentException e){
            throw new InvalidContextDataException(new StringBuilder().append("Required Execution data not available. ").append(e.getMessage()).toString());           
         }
     	try{
     		// When any load library entry contains a variable, the list returned by getValues is
     		// cleared in place and refilled with the substituted values. The runtimeData built
     		// afterwards therefore holds only the substituted list.
     		if (VariableSubstitution.containsVariable(dataBuilder.getValues("loadlibraries"))){
     			logger.log(tag, Severity.LOG, "List of load libraries contains variables, now substituting values");
     			List<String> newValues = VariableSubstitution.substituteVariables(dataBuilder.getValues("loadlibraries"), context);
     			dataBuilder.getValues("loadlibraries").clear();
         		dataBuilder.addValue("loadlibraries", newValues);
         		logger.log(tag, Severity.LOG, "Load libraries after substitution: " + Arrays.toString(newValues.toArray()));
     		}
     	}catch(InvalidDataPathException e){
     		logger.log(tag, Severity.ERROR, "Unable to substitute variables in list of load libraries : ", Arrays.toString(dataBuilder.getValues("loadlibraries").toArray()));
     		throw new InvalidContextDataException("Unable to substitute variables in list of load libraries. " + e.getMessage(), e);
     	}
      // Every later setting lookup in the constructor reads this merged data rather than the raw
      // context extension data.
      ExtensionData runtimeData = dataBuilder.build();
      
   
      // Pre-references and references are kept separately. Each is reduced to optional JCL text
      // that is only logged; the reference lists themselves go into the builder below.
      List<IReference> references = ReferencesHelper.getReferences(component, context, tag);
      List<IReference> preReferences = ReferencesHelper.getPreReferences(component, context, tag);

      Optional<String> refString = ReferencesHelper.calculateReference(references);
      Optional<String> prerefString = ReferencesHelper.calculateReference(preReferences);
      if(refString.isPresent()){
         logger.log(tag, StringUtils.join(new String[]{"Final JCL setup for the component:", IOUtils.LINE_SEPARATOR, refString.get()}));
      }
      if(prerefString.isPresent()){
          logger.log(tag, StringUtils.join(new String[]{"Final Pre JCL setup for the component:", IOUtils.LINE_SEPARATOR, prerefString.get()}));
       }

      String runtime = context.getEnvironment().getEnvironmentType().getId();
      Optional<List<String>> loadLibraries = runtimeData.getListValue("loadlibraries");
      Optional<List<String>> listingLibraries = runtimeData.getListValue("listinglibraries");
      Optional<List<String>> sysdebugLibraries = runtimeData.getListValue("sysdebuglibraries");
      Optional<String> loadLibrary = runtimeData.getValue("loadlibrary");
      Optional<String> db2id = runtimeData.getValue("db2id");
      Optional<String> db2plan = runtimeData.getValue("db2plan");

      Optional<String> applid = runtimeData.getValue("applid");
      Optional<String> channel = runtimeData.getValue("channel");
      Optional<String> callinterface = runtimeData.getValue("callinterface");
      Optional<String> amode24Str = runtimeData.getValue("amode24");
      Optional<String> mainModule = runtimeData.getValue("mainmodule");

      // Absent or any text other than a case-insensitive "true" gives false. For example, "TRUE"
      // gives true and "yes" gives false.
      boolean amode24 = amode24Str.isPresent() ? Boolean.parseBoolean(amode24Str.get()) : false;
      
      // The CICS MQ environment needs both a queue manager and a queue. Either one missing stops
      // construction before the builder is touched.
      if(context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsMQEnvironmentType){
         Optional<String> mqmgr = runtimeData.getValue("mqmgr");
         Optional<String> mqqueue = runtimeData.getValue("mqqueue");
         if(!mqmgr.isPresent()){
            throw new InvalidContextDataException("Required CICS MQ manager is not present in context");
         }
         if(!mqqueue.isPresent()){
            throw new InvalidContextDataException("Required CICS MQ queue is not present in context");
         }
         this.builder.setMqManager(mqmgr.get()).setMqQueue(mqqueue.get());
      }

      // Transaction components need a transid and always use the CICSTRNS call interface. For
      // them, rollback, amode24, the configured call interface and the debugger type in this
      // branch are not applied.
      if(componentType.get() == ComponentType.TransactionComponentType){
         logger.log(tag, Severity.INFO, "Component is executed as a CICS transaction - and response data will not contain data from the component. Data must be verified in other ways.");
         Optional<String> transId = runtimeData.getValue("transid");
         if(!transId.isPresent()){
            throw new InvalidContextDataException("Required CICS Transaction id is not present in context");
         }
         this.builder.setTransId(transId.get()).setCallInterface(CallInterfaceType.CICSTRNS);
      }else{
         this.builder.setRollback(component.isRollback()).setAmode24(amode24).setDebuggerType(context.getDebuggerType());
         if(callinterface.isPresent()){
            // Enum valueOf needs an exact constant name, so text that does not match one throws
            // IllegalArgumentException out of the constructor.
            this.builder.setCallInterface(CallInterfaceType.valueOf(callinterface.get()));
         }
      }
      // Settings common to every component type. The dataset high level qualifier set here from
      // the environment is overwritten further down when the context carries its own value, so the
      // order of these calls matters.
      this.builder.setMemberName(component.getComponentName()).setPostSQLSelect(component.getPostSqlSelect().isPresent()).setRuntime(RuntimeType.fromString(runtime)).setReferences(references).setPreReferences(preReferences).setInputFilePath(getInputFileName()).setlogLevel(HostRequestMessage.LoglevelType.fromLogSeverity(context.getLogLevel())).setCodePage(context.getEnvironment().getCodepage()).setLang(componentType.get().getId()).setOutputFilePath(getOutputFileName()).setDatasetHighLevelQualifier(context.getEnvironment().getDatasetHighLevelQualifier());
      if(context.getEnvironment().getSystemUserId().isPresent()){
         this.builder.setSystemUserId(context.getEnvironment().getSystemUserId().get());
      }
      
      if ( context.getAccountInfo().isPresent()){
    	  this.builder.setAccountInfo(context.getAccountInfo().get());
      }
      // The context qualifier replaces the environment value set above and is also stored as the
      // separate DatasetHQL setting.
      if (context.getDatasetHQL().isPresent()){
    	  this.builder.setDatasetHighLevelQualifier(context.getDatasetHQL().get());
    	  this.builder.setDatasetHQL(context.getDatasetHQL().get());
      }
      
      if (mainModule.isPresent()){
      	this.builder.setMainModule(mainModule.get());
      }
      if (component.getJobName().isPresent()){
      	this.builder.setJobName(component.getJobName().get());
      }
      

      if(db2id.isPresent()){
         this.builder.setDB2Id(db2id.get());
      }
      if(db2plan.isPresent()){
         this.builder.setDB2Plan(db2plan.get());
      }
      if(applid.isPresent()){
         this.builder.setCicsApplicationId(applid.get());
      }
      if(channel.isPresent()){
         this.builder.setCicsChannel(channel.get());
      }
      if(loadLibraries.isPresent()){
         this.builder.setLoadLibraries(loadLibraries.get());
      }
      if(loadLibrary.isPresent()){
         this.builder.setMainLoadLibrary(loadLibrary.get());
      }
      if(listingLibraries.isPresent()){
         this.builder.setListingLibraries(listingLibraries.get());
      }
      if(sysdebugLibraries.isPresent()){
         this.builder.setSysDebugLibraries(sysdebugLibraries.get());
      }
      // The whole block runs only when LOG severity is enabled, which avoids building the joined
      // strings otherwise.
      if(logger.isLogging(Severity.LOG)){
         logger.log(tag, Severity.LOG, "Component Runtime Settings:");
         logger.log(tag, Severity.LOG, "  Load libraries :", loadLibraries.isPresent() ? StringUtils.join(loadLibraries.get(), ",") : "");
         logger.log(tag, Severity.LOG, "  Optional main Load library:", loadLibrary.isPresent() ? loadLibrary.get() : "");
         logger.log(tag, Severity.LOG, "  Listing libraries         :", listingLibraries.isPresent() ? StringUtils.join(listingLibraries.get(), ",") : "");
         logger.log(tag, Severity.LOG, "  SysDebug libraries        :", sysdebugLibraries.isPresent() ? StringUtils.join(sysdebugLibraries.get(), ",") : "");
         logger.log(tag, Severity.LOG, "  DB2 Subsystem ID          :", db2id.isPresent() ? db2id.get() : "");
         logger.log(tag, Severity.LOG, "  DB2 plan                  :", db2plan.isPresent() ? db2plan.get() : "");
         if(applid.isPresent()){         
            logger.log(tag, Severity.LOG, "  APPLID                    :", applid.isPresent() ? applid.get() : "");
            logger.log(tag, Severity.LOG, "  Channel                   :", channel.isPresent() ? channel.get() : "");
         }
         logger.log(tag, Severity.LOG, "  Call interface            :", callinterface.isPresent() ? callinterface.get() : "");
         logger.log(tag, Severity.LOG, "  Debugger type             :", context.getDebuggerType().name());
         logger.log(tag, Severity.LOG, "  Component type            :", componentType.get().getLabel());
      }
      // This switch uses the context debugger type for every component type, including
      // transactions, which skipped setDebuggerType above.
      switch (context.getDebuggerType()) {
      // The environment collector address and port are the defaults. A code coverage IP in the
      // context replaces both. The coverage file path is set only when the effective IP equals the
      // environment's collector IP, because the file root belongs to that collector. A different
      // IP logs a warning and leaves the path unset.
      case CODECOVERAGE:       
         String ccid = context.getExecutionId();
         String collectorIP = context.getEnvironment().getCollectorIPaddress();
         int collectorPort = context.getEnvironment().getCollectorPort();
         if (context.getCodeCoverageIP().isPresent()){
        	 collectorIP = context.getCodeCoverageIP().get();
        	 collectorPort = context.getCodeCoveragePort();
        	 if (collectorIP.equals(context.getEnvironment().getCollectorIPaddress())){
		         this.builder.setCodeCoveragePath(context.getEnvironment().getCollectorFileRoot());
		         logger.log(tag, Severity.LOG, "Code coverage is on and default ip/port is used :", collectorIP, ":", collectorPort, ". Files will be located under the path: ", context.getEnvironment().getCollectorFileRoot(), "/", ccid);
        	 } else{
        		 logger.log(tag, Severity.LOG, "Code coverage is on and custom ip/port is used :", collectorIP, ":", collectorPort);
        		 logger.log(tag, Severity.WARNING, "Code coverage data will not be collected because the collector ip-address does not match the ip-address defined at the Connection, and therefore we dont know from which directory to collect the data." );
        	 }
         }else{
	         this.builder.setCodeCoveragePath(context.getEnvironment().getCollectorFileRoot());
	         logger.log(tag, Severity.LOG, "Code coverage is on and default ip/port is used :", collectorIP, ":", collectorPort, ". Files will be located under the path: ", context.getEnvironment().getCollectorFileRoot(), "/", ccid);
         }
         this.builder.setDebuggerType(DebugType.CODECOVERAGE).setCodeCoverageId(ccid).
         			  setCodeCoverageLevel(context.getCodeCoverageLevel()).setCodeCoverageTag(context.getCodeCoverageTag()).
         			  setCodeCoverageIpaddress(collectorIP).setCodeCoveragePort(collectorPort);
        
         // This check runs after the builder was updated. An empty IP or a port below 1 aborts
         // construction, so the partly filled builder is never used.
         if(Strings.isNullOrEmpty(collectorIP) || collectorPort < 1){
        	 throw new InvalidContextDataException("When code coverage is enabled, the collector ip address and port must be specified either at the connection or at the execution context");
         }
         break;
      // In debug mode the context IP and port are forwarded only when the context supplies an IP.
      // No path or id is set.
      case DEBUG: 
    	  if (context.getCodeCoverageIP().isPresent()){
    		  this.builder.setCodeCoverageIpaddress(context.getCodeCoverageIP().get()).setCodeCoveragePort(context.getCodeCoveragePort());
    	  }
    	  break;
      // Recording reuses the code coverage path and id fields to tell the host where to write
      // recorded output, keyed by the execution id.
      case RECORD_OUTPUT:
         this.builder.setCodeCoveragePath(context.getEnvironment().getCollectorFileRoot()).setCodeCoverageId(context.getExecutionId());
         logger.log(tag, Severity.LOG, "Recording stubs is on. Files will be located under the path with id: ", context.getExecutionId());
         break;
      default:
         break;
      }
        
      // A compare module together with at least one library gives a module-based compare that uses
      // only the first library. Otherwise the compare rules are calculated from the context, and
      // calculation failures become InvalidContextDataException.
      for(VerifyRemoteFileComponent verify : component.getVerifyRemoteFileComponents()){
      	if( !Strings.isNullOrEmpty(verify.getCompareModule()) && verify.getCompareLibraries().size() > 0){
      		this.builder.addSnapshotData(new SnapshotCompareData(verify.getExpectedPath(), verify.getActualPath(), verify.getCompareModule(), verify.getCompareLibraries().get(0)));
      	}else{
      		try {
				List<CompareRule> rules = verify.calculateCompareRules(context);
	      		this.builder.addSnapshotData(new SnapshotCompareData(verify.getExpectedPath(), verify.getActualPath(), rules));
			} catch (MDataDefinitionMetadataMissingException | InvalidDataPathException e) {
				throw new InvalidContextDataException("The component contains a VerifyRemoteFile with exclusion rules that cannot be calculated. " + e.getMessage(), e);
			} 
      		
      	}
		
	}
	
	// Mockup names and the static submodule flag go into the request only when simulations are on.
	// submit decides whether to upload mockup data from component.getMockups() alone, not from
	// this flag.
	if(context.isUseSimulations()){
		this.builder.setContainsStaticSubModules(component.isContainsStaticSubmodule());
    	 for (Mockup mockup : component.getMockups()){
    		 this.builder.addMockup(mockup.getComponentName());
    	 }
	}

      
      // Datasets from the component setup are added first. Datasets from repository definitions
      // are appended afterwards unless the setup marks an override.
      if(component.getSetup().isPresent() && !component.getSetup().get().getDatasetsToDelete().isEmpty()){
      	for (String datasetToDelete : component.getSetup().get().getDatasetsToDelete()){
      		this.builder.addDatasetToDelete(datasetToDelete);
      	}
      }

      //If setup override is set for the component - then the repository definitions will not be used
      if (!component.getSetup().isPresent() || !component.getSetup().get().isOverride()){
	      //See if there are any repository definitions to delete here
	      for(IReference reference : context.getComponentReferences(component.getComponentName())){
	          if (!reference.getDatasetNamesToDelete().isEmpty()){
	              logger.log(tag, "Dataset from component repository definition will be deleted: ", Severity.INFO);
	          	for (String datasetToDelete : reference.getDatasetNamesToDelete()){
	          		this.builder.addDatasetToDelete(datasetToDelete);
	          	    logger.log(tag,Severity.INFO, " Dataset : ", datasetToDelete);
	          	}
	          }
	      }
      }
      
      // The certificate is passed as null when the context has none, through orNull.
      this.builder.setUserId(context.getUserId()).setPassword("nopassword123456").setCertificate(context.getCertificate().orNull());

      // The trial message is built only for validation and then discarded. The builder keeps its
      // state, and getBuilder hands it to the caller.
      HostRequestMessage tempMsg =  this.builder.build();
      HostRequestMessageValidator.validate(tempMsg, context);
      
   }

   /**
    * Returns the builder that the constructor filled, so the message sent reflects every setting
    * made there.
    */
   @Override
   public RequestBuilder<?> getBuilder() {
      return this.builder;
   }
   
   
   /**
    * True when the request encoding is not EBCDIC and the environment is CICS or CICS MQ. Callers
    * wrap mockup, selection rule and SQL transfers in a switch to EBCDIC on this condition.
    */
   private boolean isCicsAndUnicode() {
	   //Since the condition is true for CICS executions - we need to make sure the encoding is in EBCDIC while transfering files
		if ((builder.getEncodingType() != EncodingType.EBCDIC) && ((context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsEnvironmentType)||
	    				(context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsMQEnvironmentType))){
			return true;
	    }
		return false;
	}

   // XML parser that does not resolve external entities or DTDs
   private static SAXBuilder createSAXBuilder(){
      // Each call returns a new builder. The module output, the post SQL result and, for an
      // expected abend, the input are all parsed through builders from this method.
      SAXBuilder b = new SAXBuilder();
      b.setFeature("http://xml.org/sax/features/external-general-entities", false);
      b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      b.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return b;
   }

   /**
    * Upload order: input first, then mockups and selection rules, then the SQL statement. Each
    * file gets mode 777 after it is uploaded.
    */
   @Override
   public void submit() throws Exception {

      // The first member name is the component name that the constructor set on the builder.
      String moduleName = this.builder.getMemberNames().get(0);
      logger.log(tag, new StringBuilder().append("Uploading input data for module ").append(moduleName).toString(), Severity.LOG);
      
      // The input file is uploaded in the communicator's configured encoding, without the EBCDIC
      // switch used for the auxiliary files below.
      this.hostCommunicator.uploadFile(getInputFileName(), this.input);
      this.hostCommunicator.changePermissions(getInputFileName(), "777");
      
      logger.log(tag, StringUtils.join(new String[]{"Input data for module ",moduleName ," was uploaded in the file ",getInputFileName()}),Severity.VERBOSE);

      // SimulationHelper turns the component's mockups into host XML, which is uploaded under the
      // fixed mockup file name.
      if (component.getMockups().size() > 0){
    	  String mockupContent = SimulationHelper.createHostXML(context, component.getMockups(), logger, tag);
    	  logger.log(tag, Severity.LOG, StringUtils.join(new String[]{"Uploading mockup data for sub modules into file ", getMockupFileName()}));
    	  logger.log(tag, Severity.VERBOSE, "Mockup data content:\n", mockupContent );
	      
    	  //Since the condition is true for CICS executions - we need to make sure the encoding is in EBCDIC while transfering files
		  if (isCicsAndUnicode()){
		      this.hostCommunicator.setupEncoding(EncodingType.EBCDIC);
		  }
		  this.hostCommunicator.uploadFile(getMockupFileName(), mockupContent);
	      this.hostCommunicator.changePermissions(getMockupFileName(), "777");
	      
	      // Selection rules are uploaded only inside the mockup branch, so a component with rules
	      // but no mockups uploads none.
	      if (!component.getMockupSelectionRules().isEmpty()){
	    	  String selectionContent = MockupSelectionRuleHelper.createSelectionXML(context, component.getMockupSelectionRules(), component.getMockups());
	    	  logger.log(tag, Severity.LOG, StringUtils.join(new String[]{"Uploading mockup selection rules for sub modules into file ", getMockupSelectionFileName()}));
	          logger.log(tag, Severity.VERBOSE, "Mockup selection data content:\n", selectionContent );
	          this.hostCommunicator.uploadFile(getMockupSelectionFileName(), selectionContent);
	          this.hostCommunicator.changePermissions(getMockupSelectionFileName(), "777");
	      }
	      //Since the condition is true for CICS executions - we need to reset the encoding to UTF16
	      if (isCicsAndUnicode()){
			  this.hostCommunicator.setupEncoding(EncodingType.UTF16);
		  }

      }
      
      // Variables in the statement are substituted before upload. The file name is the input name
      // plus "sql": "XAT_Module.i.xml" becomes "XAT_Module.i.xmlsql".
      if (component.getPostSqlSelect().isPresent()){
    	  String statement = component.getPostSqlSelect().get().getStatement();
    	  if (VariableSubstitution.containsVariable(statement)){
    		  try{
    			  statement = VariableSubstitution.substituteVariables(statement, context);
    			  logger.log(tag, Severity.INFO, "Variable substitution found in Post SQLSelect, now substituted");
    		  }catch(InvalidDataPathException e){
    			  throw new InvalidContextDataException(e.getMessage(), e);
    		  }
    	  }
    	  logger.log(tag, Severity.INFO, "Component has post SQLSelect statement that is: ", statement);
          String sqlFileName = new StringBuilder().append(getInputFileName()).append("sql").toString();
          logger.log(tag, Severity.LOG, "Uploading SQLSelect data into file ", sqlFileName);

			if (isCicsAndUnicode()) {
				this.hostCommunicator.setupEncoding(EncodingType.EBCDIC);
			}
          this.hostCommunicator.uploadFile(sqlFileName, statement);
			if (isCicsAndUnicode()) {
				this.hostCommunicator.setupEncoding(EncodingType.UTF16);
			}
          this.hostCommunicator.changePermissions(sqlFileName,	"777");
          
      }

      
   }
   
   /**
    * True only for the VERIFICATION_FAILED event. Calling it before a notification has arrived
    * fails on the null notificationMessage.
    */
   public boolean containsValidationErrors(){
	   if (this.notificationMessage.getEventType() == EventType.VERIFICATION_FAILED){
		   return true;
	   }
	   return false;
   }
   
   /**
    * Transaction components return the input unchanged, because their output cannot be fetched.
    * Otherwise the output file is downloaded and decoded with getEncoding.
    */
   private String getOutput() throws JDOMException, IOException, ParseException{
      if(componentType.get() == ComponentType.TransactionComponentType){
         logger.log(tag, Severity.INFO, "Output from a Transaction cannot be retrieved - instead the input is returned as output");
         return input;
      }

      String output = this.hostCommunicator.retrieveFile(getOutputFileName(), new FileRetriever<String>() {
    	  @Override
    	  public String handle(InputStream is) throws IOException{
    		  return IOUtils.toString(is, getEncoding());
    	  }
      });
      logger.log(tag, Severity.VERBOSE, "Module output downloaded from Host");
      
      return output;
   }
   
   /**
    * A non-EBCDIC request decodes as UTF-8. An EBCDIC request uses the environment encoding, or
    * "ISO8859-1" when that is null or empty.
    */
   private String getEncoding(){
	   if(builder.getEncodingType() != EncodingType.EBCDIC)
	    {
		   return "UTF-8";
	    }
		return Strings.isNullOrEmpty(context.getEnvironment().getEncoding()) ? "ISO8859-1" : context.getEnvironment().getEncoding();
   }

   /**
    * Runs after a successful host notification. The expected-abend check comes first because
    * reaching this point means no abend occurred.
    */
   @Override
   public Element retrieve(IProgressMonitor monitor) throws Exception {
	   
	   // A component that should have abended but completed gets an ABEND verification failure.
	   // With halt execution set, it also sets an immediate stop. Output is still processed
	   // afterwards.
	   if (this.component.isExpectAbend()){
		   logger.log(tag, Severity.ERROR, "Component was expected to abend but did not. Now test scenario is set to verification failed");
		   context.getExecutionCache().addVerificationResult(component, new VerificationResult(component, null, null, StringUtils.join(new String[]{"Component ", component.getComponentName(), " was expected to abend but did not"}), VerifyType.ABEND));
		   //If set to stop execution - then we do it here 
		   if (component.isHaltExecution()){
			   context.getExecutionCache().setStopExecutionNow(Optional.absent());
		   }
	   }
	   
      try {
         logger.log(tag, "Retrieving Module output from Host", Severity.VERBOSE);
         try{
         	// A null or non-numeric exit text only logs a warning and leaves programExit
         	// unchanged. For example, "4" gives 4, while "" keeps the earlier value, which is 0 on
         	// a first run.
         	this.programExit = Integer.parseInt(this.notificationMessage.getProgramExit());
         }catch(NumberFormatException e){
         	logger.log(tag, Severity.WARNING,"Unable to convert program exit code to number: " + this.notificationMessage.getProgramExit());
         }

         String output = getOutput();
         
         logger.log(tag, Severity.LOG, "Setting execution variable 'jobid' to ", this.notificationMessage.getJobId());
         // The response message Optional is read with get(), so it must be present. An absent
         // Guava Optional throws IllegalStateException here.
         logger.log(tag, Severity.LOG, "Setting execution variable 'jobname' to ", this.notificationMessage.getResponseMessage().get().getJobName());
         logger.log(tag, Severity.LOG, "Setting execution variable 'programexit' to ", this.programExit);
         // jobid, jobname and programexit become execution variables. The exit code is stored as
         // text, so 4 becomes "4".
         context.getExecutionCache().putDataItem("jobid", DataContainer.create(DataFactory.create(this.notificationMessage.getJobId())));
         context.getExecutionCache().putDataItem("jobname", DataContainer.create(DataFactory.create(this.notificationMessage.getResponseMessage().get().getJobName())));
         context.getExecutionCache().putDataItem("programexit", DataContainer.create(DataFactory.create(Integer.toString(this.programExit))));

         // A failed verification delegates fetching the per-file compare results to
         // ExecuteVerifyRemoteFilesStrategy. Otherwise the success message is logged only when the
         // component has snapshot data.
         if (this.notificationMessage.getEventType() == EventType.VERIFICATION_FAILED){
        	 logger.log(tag, Severity.ERROR, "Result of component execution was a verification error. One or more output dataset did not match expected values.");
        	 remoteCompareResults.addAll(ExecuteVerifyRemoteFilesStrategy.retrieve(this.context.getEnvironment(), this.hostCommunicator, this.notificationMessage, logger, tag));
         }else if (!component.getSnapshotData().isEmpty()){
        	 logger.log(tag, Severity.INFO, "All output datasets compared to be as expected");
         }
         if (logger.getLogLevel() == Severity.VERBOSE_E){
            logger.log(tag, new StringBuilder().append("Module output Host XML. Raw data:").append(output).toString(), Severity.VERBOSE_E);
         }
         // The output is already a decoded Java String, so it is re-encoded as UTF-8 bytes for the
         // parser, whichever encoding the transfer used.
         SAXBuilder b = createSAXBuilder();
         Document doc = b.build(IOUtils.toInputStream(output,"UTF-8"));
         Element el = doc.getRootElement();
         logger.log(tag, "Host XML formatted:", el, Severity.VERBOSE_E );

         
         // The post SQL result file is the output name plus "sql": "XAT_Module.o.xmlsql". It is
         // fetched with the same EBCDIC switch condition used in submit.
         if (component.getPostSqlSelect().isPresent()){
             
             String resultFile = new StringBuilder().append(getOutputFileName()).append("sql").toString();
             logger.log(tag, Severity.LOG, "Post SQLSelect has been executed, now getting result from file ", resultFile);
             //Since the condition is true for CICS executions - we need to make sure the encoding is in EBCDIC while transfering files
	   		  if (isCicsAndUnicode()){
	   			  this.hostCommunicator.setupEncoding(EncodingType.EBCDIC);
	   		  }
             String result = this.hostCommunicator.retrieveFile(resultFile, new FileRetriever<String>() {
            	  @Override
            	  public String handle(InputStream is) throws IOException{
            		  return IOUtils.toString(is, getEncoding());
            	  }
              });
             logger.log(tag, Severity.VERBOSE_E, "Raw SQLSelect result:" , result);
             SAXBuilder b1 = createSAXBuilder();
             Document doc1 = b1.build(IOUtils.toInputStream(result,"UTF-8"));
             Element sqlResEl = doc1.getRootElement();
             logger.log(tag, "SQLSelect XML formatted:", sqlResEl, Severity.VERBOSE_E );
             // Each child of the result root is treated as a row and parsed into one data
             // container. The container is stored under the select's id, which must be present for
             // get() to succeed.
             List<Element> rows = sqlResEl.getChildren();
             IDataContainer container = DataContainer.create(DataItemParser.parse(rows));
             String sqlSelectId = this.component.getPostSqlSelect().get().getId().get();
             logger.log(tag, "SQLSelect result", container.getDataChildren(), Severity.VERBOSE );
             logger.log(tag, Severity.LOG, "Setting SQLSelect result at id:", sqlSelectId);
             context.getExecutionCache().putDataItem(sqlSelectId, container);
         }
         // Host warnings are logged one by one and then added to the execution cache as a group.
         if (!(this.notificationMessage.getWarningMessages().isEmpty())){
        	 logger.log(tag, Severity.WARNING, "Execution resulted in warning messages from the host." );
        	 for (String warning : this.notificationMessage.getWarningMessages()){
        		 logger.log(tag, Severity.WARNING, warning );
        	 }
        	 //Put the warnings in the context for further processing
        	 context.getExecutionCache().addWarnings(this.notificationMessage.getWarningMessages());
         }
         return el;
      } finally {
         // Cleanup runs whether retrieve returns or throws. A cleanup failure is only logged, so
         // it cannot replace the result or the original exception.
         try {
            this.hostCommunicator.cleanup();
         } catch (Exception e) {
            logger.log(tag, new StringBuilder().append("Unable to cleanup files at the server. ").append(e.getMessage()).toString(), Severity.WARNING);
         }
      } 
   }

   /**
    * Socket loss and timeouts become ExecutionStoppedException. Interrupts are rethrown unchanged.
    * Runtime exceptions are logged and then wrapped by the final throw. Other checked exceptions
    * are wrapped directly.
    */
   @Override
   public Element handleError(String message, Exception e) throws Exception {
      if(e instanceof SocketException){
         throw new ExecutionStoppedException(new StringBuilder().append("Connection to host was lost. ").append(e.getMessage()).toString(), e);         
      }else if (e instanceof SocketTimeoutException){
         throw new ExecutionStoppedException(StringUtils.join(new String[]{"Connection to host timed out while executing"}), e);          
      }else if (e instanceof InterruptedException){
         throw e;         
      }else if (e instanceof RuntimeException){
         context.getLogger().log(tag, StringUtils.join(new String[]{message, ". ", e.getMessage()}) , e);
      }else if(e instanceof ExecutionStoppedException){
    	  // An abend counts as expected when the event is FAILED, the full message contains
    	  // "abend" in any case, and the component expects an abend. The input is then parsed and
    	  // returned as the output.
    	  if (this.notificationMessage.getEventType() == EventType.FAILED && this.notificationMessage.getFullMessage().toLowerCase().contains("abend") && this.component.isExpectAbend()){
    		  logger.log(tag, Severity.INFO, "Component abended as expected, message from host:" , notificationMessage.getFullMessage() , " , now we just return output same as input");
    		  SAXBuilder b = createSAXBuilder();
    	         Document doc = b.build(IOUtils.toInputStream(input,"UTF-8"));
    	         return doc.getRootElement();   	  
    	  }
    	  throw e;
      }else{
         throw new ExecutionStoppedException(new StringBuilder().append(message).append(". ").append(e.getMessage()).toString(), e);
      }
      throw new ExecutionStoppedException(new StringBuilder().append(message).append(". ").append(e.getMessage()).toString(), e);
   }

   
   
   /**
    * A fixed name, not built by createFileName, although it follows the same "XAT_" prefix.
    */
   protected String getMockupFileName(){
	    return "XAT_mockups.xml";
   }
   
   /**
    * createFileName gives "XAT_MockupRules.xml".
    */
   protected String getMockupSelectionFileName(){
	    return createFileName("MockupRules", "xml");
  }
   
   protected String getInputFileName(){
      return createFileName("Module", "i.xml");
   }
   
   protected String getOutputFileName(){
      return createFileName("Module", "o.xml");
   }
   
   /**
    * Joins "XAT_", the name, a dot and the extension. For example, ("Module", "o.xml") gives
    * "XAT_Module.o.xml".
    */
   protected String createFileName(String fileName, String extension){
      return new StringBuilder().append("XAT_").append(fileName).append("").append(".").append(extension).toString();
   }
   
   /**
    * Returns 0 until retrieve has parsed a numeric exit code.
    */
   public int getProgramExit(){
      return this.programExit;
   }
   
   /**
    * Uses the same FAILED and case-insensitive "abend" test as handleError, but ignores whether
    * the abend was expected.
    */
   public Optional<String> getAbendMessage(){
      if (this.notificationMessage.getEventType() == EventType.FAILED && this.notificationMessage.getFullMessage().toLowerCase().contains("abend") ){
            return Optional.of(this.notificationMessage.getFullMessage());
      }else{
          return Optional.<String>absent();         
      }
   }
}
