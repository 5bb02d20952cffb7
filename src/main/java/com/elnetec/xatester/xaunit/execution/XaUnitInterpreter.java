/*
 * Runs one test scenario and turns it into an execution result. It logs the context and
 * environment settings and seeds the execution cache with context values and extension data. It
 * then interprets the scenario's top-level components in order through interpretChildComponents.
 * The execution cache is the shared state: components and the loop set its stop flag and
 * exception, its data items hold referencable results, and interpret reads the recorded exception
 * and verification results to pick failure, verification error or success. The logger must be
 * opened and started before interpretation and ended before any result is returned.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.totaltest.common.hci.api.HciServices;
import com.elnetec.totaltest.common.platform.util.CommonUtil;
import com.elnetec.xatester.internal.xaunit.Activator;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnit;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaComposite;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.DynamicJCLException;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.parsers.ExecutionResultSerializer;
import com.elnetec.xatester.xaunit.platforms.ExtensionConstants;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.util.ExpectedValueDataItemVisitor;
import com.elnetec.xatester.xaunit.util.UtilityMethods;
import com.elnetec.xatester.xaunit.util.ZAdviserUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.jdom2.JDOMException;

public class XaUnitInterpreter {

  /**
   * Source tag passed with every log call made from this class.
   */
  private static final String TAG = "Engine";
  
  /**
   * Interpretes the provided interpretation context and then writes the execution result to a given file.
   * @param context The interpretation context
   * @param resultFile The result file
   * @param pmonitor The progress monitor
   * @return The interpretation result.
   * @throws FileNotFoundException If the file could not be found, or for some other reason cannot be written
   */
  public static IExecutionResult interpret(IExecutionContext context, File resultFile, IProgressMonitor pmonitor) throws FileNotFoundException, JDOMException, IOException, ParseException {
    // The result is computed in full before serializing, so a serializer exception reaches the
    // caller and the computed result is not returned.
    IExecutionResult result =  interpret(context, pmonitor);
    ExecutionResultSerializer.serialize(resultFile, result);
    return result;
  }

  /**
   * Interprets each component in list order and returns the results produced so far. Each
   * component's exception is caught here, logged and recorded in the execution cache instead of
   * being thrown. The list is cut short at the first component that stops execution or fails, and
   * later components are never interpreted.
   */
  public static List<IXaExecutable> interpretChildComponents(IExecutionContext context, List<IXaExecutable> components, IProgressMonitor pMonitor){
    // The monitor gets one unit per component, and each component receives exactly one of these
    // through newChild(1).
    SubMonitor monitor = SubMonitor.convert(pMonitor, components.size());
    List<IXaExecutable> resultList = new ArrayList<>();
    for(IXaExecutable component : components){
      // For an IComponent named A this builds "Interpreting <type> type. Component name:A"; other
      // executables get only the type part.
      StringBuilder b = new StringBuilder("Interpreting ").append(component.getLangTypeId()).append(" type");
      if (component instanceof IComponent){
        b.append(new StringBuilder(". Component name:").append(((IComponent) component).getComponentName()).toString());
      }
      monitor.setTaskName(b.toString());
      try{
        IXaExecutable res = component.interprete(context, monitor.newChild(1));
        resultList.add(res);
        // Composites are skipped here, as is any result without referencable data. The visitor
        // compares the returned data with the expected values held in the result, using the
        // context.
        if (!(component instanceof IXaComposite) && res.getReferencableData().isPresent()){
          //an expected value in this component needs to match the returned values
          ExpectedValueDataItemVisitor visitor = new ExpectedValueDataItemVisitor(res, context);
          res.getReferencableData().get().accept(visitor);
          // A failed check is only logged at VERIFY severity, and only when the component has a
          // component name; the loop carries on either way.
          if (!visitor.isOK() && component instanceof IComponent){
            context.getLogger().log(TAG,ILogger.Severity.VERIFY,"Component name:", ((IComponent) component).getComponentName(), " contains data that was not verified correctly");
          }
        }
        // Data is cached only while execution continues, so the component that raises the stop
        // still has its result in the list, but its data is never stored.
        if(!context.getExecutionCache().isStopExecutionNow()){
          // Store referencable data
          if(res.getId().isPresent() && res.getReferencableData().isPresent()){
            context.getExecutionCache().putDataItem(res.getId().get(), res.getReferencableData().get());
          }
        }else{
          // A stop that has no recorded exception was requested by a component itself, so only a
          // generic message is logged here.
          if(!context.getExecutionCache().getException().isPresent()){
            context.getLogger().log(TAG,"Execution was stopped by component",ILogger.Severity.ERROR);
          }
          return resultList;
        }
      }catch(InterruptedException e){
        context.getLogger().log(TAG,"***********************************************************************************************************************************", ILogger.Severity.ERROR);
        context.getLogger().log(TAG,"************** Execution was interrupted. The test scenario execution is now cancelled and the result is set to failure ***************", ILogger.Severity.ERROR);
        context.getLogger().log(TAG,"***********************************************************************************************************************************", ILogger.Severity.ERROR);
        // The stack trace is only written when the logger accepts VERBOSE_E, the most detailed
        // level checked here.
        if (context.getLogger().isLogging(ILogger.Severity.VERBOSE_E)){
          StringWriter w = new StringWriter();
          e.printStackTrace(new PrintWriter(w));
          context.getLogger().log(TAG,"ALL logging is turned on. The stacktrace below does not mean that an error occurred in the Java engine, but can be useful for debugging",ILogger.Severity.INFO);
          context.getLogger().log(TAG,new StringBuilder("Stacktrace:").append(w.toString()).toString(),ILogger.Severity.COMMENT);
        }
        context.getExecutionCache().setStopExecutionNow(Optional.of(new ExecutionStoppedException("Execution was interrupted. The test scenario execution is now cancelled and the result is set to failure")));
        return resultList;
      }
      catch(Exception e){
        context.getLogger().log(TAG,Strings.nullToEmpty(e.getMessage()),ILogger.Severity.ERROR);
        context.getLogger().log(TAG,"An error occurred. Now stopping the execution.",ILogger.Severity.ERROR);
        if (context.getLogger().isLogging(ILogger.Severity.VERBOSE_E)){
          StringWriter w = new StringWriter();
          e.printStackTrace(new PrintWriter(w));
          context.getLogger().log(TAG,"ALL logging is turned on. The stacktrace below does not mean that an error occurred in the Java engine, but can be useful for debugging",ILogger.Severity.INFO);
          context.getLogger().log(TAG,new StringBuilder("Stacktrace:").append(w.toString()).toString(),ILogger.Severity.COMMENT);
        }

        context.getExecutionCache().setStopExecutionNow(Optional.of(e));
        return resultList;
      }
    }
    return resultList;
  }
  
  /**
   * Stores values under key in the execution cache and logs them. The list size picks the shape:
   * no values gives a single empty-string item, one value gives a single item, and more gives a
   * container named key. The logged id label is right-padded to 23 characters so the values line
   * up.
   */
  private static void setExtensionValue(ILogger logger, IExecutionContext context, String key, List<String> values){
    
    if (values.size() == 0){
      logger.log(TAG,ILogger.Severity.INFO,StringUtils.rightPad(new StringBuilder("  id: ").append(key).toString(),23),"  value: ");
      context.getExecutionCache().putDataItem(key, DataContainer.create(DataFactory.create("")));
    }
    else if (values.size() == 1){
      logger.log(TAG,ILogger.Severity.INFO,StringUtils.rightPad(new StringBuilder("  id: ").append(key).toString(),23),"  value: ", values.get(0));
      context.getExecutionCache().putDataItem(key, DataContainer.create(DataFactory.create(values.get(0))));
    }
    else{
      // For values ["A","B"] this builds a container named key holding two items called "Entry",
      // with the values A and B.
      DataFactory.Builder b = DataFactory.createBuilder(key);
      for(String string : values){
        b.addDataItem(DataFactory.create("Entry", string));
      }
      context.getExecutionCache().putDataItem(key, DataContainer.create(b.build()));
      logger.log(TAG,ILogger.Severity.INFO,StringUtils.rightPad(new StringBuilder("  id: ").append(key).toString(),23),"  value: ", b.build());
    }
  }
  
  /**
   * Always returns a result and never throws for a failing component. Each exit path ends the
   * logger, builds the result unit from whatever executables were added, and reports the outcome
   * through ZAdviserUtil before returning.
   */
  public static IExecutionResult interpret(IExecutionContext context, IProgressMonitor pMonitor){
    ILogger logger = context.getLogger();
    logger.open();
    logger.start();
    

    // Blank defaults keep the settings log readable when the context has no environment.
    String engineVersion = "";
    String environmentId = "";
    String environmentType = "";
    String operatingSystem = "";
    String zOSAgentVersion = "";
    String serverAddress = "";
    String jobExecTimeoutSecs = "";
    String jobInfoIntervalSec = "";
    String socketReadTimeOut = "";
    String encoding = "";
    String codePage = "";
    String hostUserId = "";
    String accountInfo = "";
    String datasetHighLevelQualifier = "";
    int serverPort = 0;
    boolean useRepoServer = false;
   

    engineVersion = getVersion(logger);
    if (context.getEnvironment() != null) {
      IEnvironment environment = context.getEnvironment();

      environmentId = !Strings.isNullOrEmpty(environment.getId()) ? environment.getId() : "";
      // Both the environment type and its label must be present, or the type is logged as blank.
      environmentType = (environment.getEnvironmentType() != null
          && !Strings.isNullOrEmpty(environment.getEnvironmentType().getLabel()))
              ? environment.getEnvironmentType().getLabel() : "";
      operatingSystem = (environment.getOSType() != null
          && !Strings.isNullOrEmpty(environment.getOSType().name())) ? environment.getOSType().name() : "";
      zOSAgentVersion = (environment.getVersion() != null
          && !Strings.isNullOrEmpty(environment.getVersion().name())) ? environment.getVersion().name() : "";
      serverAddress = !Strings.isNullOrEmpty(environment.getServerAddress()) ? environment.getServerAddress() : "";
      serverPort = environment.getServerSocketPort();
      encoding = !Strings.isNullOrEmpty(environment.getEncoding()) ? environment.getEncoding() : "";
      // An environment without a codepage is logged as 1047. When there is no environment at all
      // the codepage stays blank.
      codePage = !Strings.isNullOrEmpty(environment.getCodepage()) ? environment.getCodepage() : "1047";
     
    }

    // Integer.toString never returns an empty string, so these three always hold the number
    // itself; a timeout of 0 is logged as "0".
    jobExecTimeoutSecs = !Strings.isNullOrEmpty(Integer.toString(context.getTimeout())) ? Integer.toString(context.getTimeout()) : "";
    jobInfoIntervalSec = !Strings.isNullOrEmpty(Integer.toString(context.getJobInfoInterval())) ? Integer.toString(context.getJobInfoInterval()) : "";
    socketReadTimeOut = !Strings.isNullOrEmpty(Integer.toString(context.getReadTimeout())) ? Integer.toString(context.getReadTimeout()) : "";
    hostUserId = !Strings.isNullOrEmpty(context.getUserId()) ? context.getUserId() : "";
    useRepoServer = context.isUseRepository();
    // An absent Optional becomes an empty string, both here and in the cache entries set below.
    accountInfo = context.getAccountInfo().isPresent() ? context.getAccountInfo().get() : "";
    datasetHighLevelQualifier = context.getDatasetHQL().isPresent() ? context.getDatasetHQL().get() : "";

    logger.log(TAG,ILogger.Severity.INFO,
      "Using context settings:",
      "\n  Engine Version                : ",engineVersion,
      "\n  Environment id                : ",environmentId,
      "\n  Environment type              : ",environmentType,
      "\n  Operating system              : ",operatingSystem,
      "\n  zOS agent version             : ",zOSAgentVersion,
      "\n  Server address                : ",serverAddress,
      "\n  Server port                   : ",serverPort,
      "\n  Job execution timeout seconds : ",jobExecTimeoutSecs,
      "\n  Job info interval seconds     : ",jobInfoIntervalSec,
      "\n  Socket read timeout           : ",socketReadTimeOut,
      "\n  Encoding                      : ",encoding,
      "\n  Codepage                      : ",codePage,
      "\n  Host user Id                  : ",hostUserId,
      "\n  Use Repository Server         : ",useRepoServer,
      "\n  Account Information           : ",accountInfo,
      "\n  Dataset High Level Qualifier  : ",datasetHighLevelQualifier);

    logger.log(TAG,ILogger.Severity.INFO,"Setting variables from context and context data extensions");
    
    // Assumes environment is non-null
    setExtensionValue(logger, context, "environmentId", Lists.newArrayList(context.getEnvironment().getId()));
    // The cache stores the environment type's id, while the settings log above shows its label.
    setExtensionValue(logger, context, "environmentType",  Lists.newArrayList(context.getEnvironment().getEnvironmentType().getId()));
    // A null user id is stored as an empty string, using the same null check as the logged
    // hostUserId.
    setExtensionValue(logger, context, "userId", Lists.newArrayList(hostUserId.toUpperCase()));
    setExtensionValue(logger, context, "accountingInfo", Lists.newArrayList(context.getAccountInfo().isPresent() ? context.getAccountInfo().get() : ""));
    setExtensionValue(logger, context, "datasetHQL", Lists.newArrayList(context.getDatasetHQL().isPresent() ? context.getDatasetHQL().get() : ""));
    // Extension keys are applied after the fixed entries, each through setExtensionValue.
    if(context.getExtensionData().getKeyNames().size() > 0){
      for(String key : context.getExtensionData().getKeyNames()){
        // Keys recognised by ExtensionConstants are skipped and get no cache entry from this loop.
        if(ExtensionConstants.isExtensionConstant(key)){
          continue;
        }
        // Calls get() on the Optional, so each listed key name is expected to have a list value.
        List<String> values = context.getExtensionData().getListValue(key).get();
        
        // An extension without values falls back to the environment's values for the same key
        if(values.size() == 0){
          // If the environment has no values for the key either, the empty list is stored, which
          // becomes a single empty-string item.
          if (context.getEnvironment().getDataValues().containsKey(key)){
            //get values from environment
            List<String> repvalues = context.getEnvironment().getDataValues().get(key);
            setExtensionValue(logger, context, key, repvalues); // If the environment has multiple values this will be set as USERDATA entries. If the environment has 1 value it will be set as the value. 
            continue;
          }
          
          setExtensionValue(logger, context, key, values);
        }
        else{
          setExtensionValue(logger, context, key, values);
        }
      }
    }
    
    IXaUnit xaUnit = context.getXaUnit();
    // The result unit copies extension data, meta component data, the case-insensitive option and
    // the tags from the source unit. Executables are added only after interpretation.
    XaUnit.Builder resultBuilder = XaUnit.createBuilder()
        .addExtensionData(xaUnit.getExtensionData())
        .addMComponentData(context.getXaUnit().getMetaComponentData())
        .setCaseInsensitiveCompare(context.getXaUnit().getOptions().isCaseInsensitiveCompare())
        .addTags(xaUnit.getTags());
    // The start time is passed to every result factory below.
    Date started = new Date();
    List<IXaExecutable> components = xaUnit.getAST().getChildComponents();
    // The one unit of work is split further by interpretChildComponents, one sub-unit per
    // component. A missing scenario path leaves the task name as "Executing Test Scenario ".
    SubMonitor monitor = SubMonitor.convert(pMonitor,new StringBuilder("Executing Test Scenario ").append(context.getXaUnitPath().isPresent() ? context.getXaUnitPath().get() : "").toString(),1);
	// Sent before interpretation; every exit below sends exactly one matching error, failure or
	// success report.
	ZAdviserUtil.generateExecuteTestScenarioCombined(xaUnit, context);
	
    // Each component's exceptions are caught inside interpretChildComponents. These handlers only
    // see exceptions thrown outside its per-component try, such as while building a task name.
    try{
      List<IXaExecutable> resultComponents = interpretChildComponents(context,components, monitor);
      for (IXaExecutable component : resultComponents){
        resultBuilder.addExecutable(component);
      }
    }catch (IllegalArgumentException e){
      StringBuilder b = new StringBuilder("Execution stopped. Illegal argument: ").append(Strings.nullToEmpty(e.getMessage()));
      logger.log(TAG,b.toString(),ILogger.Severity.ERROR);
      logger.log(TAG,"Stacktrace:",e);
      // The logger is ended before the result is built, matching the normal path below.
      logger.end();
      IXaUnit resultXaUnit = resultBuilder.build();
      ZAdviserUtil.generateExecuteTestScenarioResultCombinedError(resultXaUnit, context);
      return ExecutionResult.createFailure(context,resultXaUnit,Optional.absent(),b.toString(),started);
    }
    catch (Exception e){
      StringBuilder b = new StringBuilder("Unknown Error in execution. ").append(Strings.nullToEmpty(e.getMessage()));
      logger.log(TAG,b.toString(),ILogger.Severity.ERROR);
      logger.log(TAG,"Stacktrace:",e);
      logger.end();
      IXaUnit resultXaUnit = resultBuilder.build();
      ZAdviserUtil.generateExecuteTestScenarioResultCombinedError(resultXaUnit, context);
      return ExecutionResult.createFailure(context,resultXaUnit,Optional.absent(),b.toString(),started);
    }
    // This point is reached even when a component stopped execution; that case is handled below
    // through the cache.
    logger.end();
   
    // A recorded exception takes priority over verification results. A DynamicJCLException gives
    // the dynamic JCL failure result, and any other recorded exception gives a plain failure whose
    // message carries the exception's text.
    if (context.getExecutionCache().getException().isPresent()){
      StringBuilder b = new StringBuilder("An error occurred and the execution has been stopped. ").append(Strings.nullToEmpty(context.getExecutionCache().getException().get().getMessage()));
      IXaUnit resultXaUnit = resultBuilder.build();
      ZAdviserUtil.generateExecuteTestScenarioResultCombinedError(resultXaUnit, context);
      Exception exception = context.getExecutionCache().getException().get();
      if (exception instanceof DynamicJCLException){
        return ExecutionResult.createDynmaicJCLFailure(context, resultXaUnit,Optional.absent(), b.toString(), started);
      }
      return ExecutionResult.createFailure(context,resultXaUnit,Optional.absent(),b.toString(),started);
    }else{
      // With no recorded exception, any entry in the verification results makes the run a
      // verification error; only an empty list gives success.
      if(!context.getExecutionCache().getVerificationResults().isEmpty()){
        IXaUnit resultXaUnit = resultBuilder.build();
        ZAdviserUtil.generateExecuteTestScenarioResultCombinedFailure(resultXaUnit, context);
        return ExecutionResult.createVerificationError(context,resultXaUnit,Optional.absent(),started);
      }else{
    	IXaUnit resultXaUnit = resultBuilder.build();
        ZAdviserUtil.generateExecuteTestScenarioResultCombinedSuccess(resultXaUnit, context);
        return ExecutionResult.createSuccess(context,resultXaUnit,started);
      }
    }
  }

  /**
   * Inside OSGi the engine version comes from the bundle Activator. Outside OSGi it is read from
   * this class through UtilityMethods. The Total Test version is only logged at VERBOSE_E.
   */
  private static final String getVersion(ILogger logger) {
    String engineVersion = null;

    if (HciServices.inOsgi()) {
      logger.log(TAG, "Total Test Version: " + CommonUtil.getTotalTestVersion(), ILogger.Severity.VERBOSE_E);
      engineVersion = Activator.getVersion();
    } else {
      try {
        logger.log(TAG, "Total Test Version: " + UtilityMethods.getClassVersion(CommonUtil.class), ILogger.Severity.VERBOSE_E);
        engineVersion = UtilityMethods.getClassVersion(XaUnitInterpreter.class);  
      } catch (Exception e) {
        logger.log(e.getMessage(), ILogger.Severity.ERROR);
      }
    }

    return engineVersion;
  }
}
