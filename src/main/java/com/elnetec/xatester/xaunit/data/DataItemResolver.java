/*
 * Turns data items into concrete items that can be executed, working recursively through a tree of
 * items. A replaceable item is swapped for whatever container its component interprets from the
 * execution context. A simple value containing "${" has its variables substituted, and a value
 * starting with "=" is evaluated as a reference or a script. A complex item has its expected value
 * resolved, then either its own value evaluated or each child resolved recursively. Every path
 * yields an IDataContainer whose children are the replacement items, and substitution or script
 * failures are rethrown as ExecutionStoppedException with the item's path.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaReplaceable;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.util.Expression;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for resolving/interpreting a dataitem and turning it into a dataContainer. The dataItem could have replaceable
 * components and that will be interpreted by each component to get the resulting dataContainer. It could also have variables for value or
 * expected and will be substituted. Some values may use abbreviated javascript expressions that will be turned into full out javascript
 * variable like ${valueExpression} for "=valueExpression" if it is a simple reference.  The dataItem could have full out javascript expressions "=someVariable+'mypart'" and will be executed
 * and the resulting data turned back into a data container.
 */
public class DataItemResolver{
    
    /**
     * Only the container's data children are resolved; the flattened result is gathered into a new
     * container built by DataContainer.create.
     */
    public static IDataContainer resolveReplaceable(IDataContainer dataContainer, IExecutionContext context) throws ExecutionStoppedException{
        return DataContainer.create(resolveReplaceable(dataContainer.getDataChildren(), context));
    }
    
     /**
     * Interpret  the replaceable components inside the given dataItems and turn them in concrete dataItems. The result is a
     * list with all the resulting dataItem replacements.
     * @param dataItems The dataItems to interpret
     * @param context The current execution context
     * @return The list with the interpreted dataItems
     * @throws ExecutionStoppedException if a dataItem cannot be resolved
     */
    public static List<IDataItem> resolveReplaceable(List<IDataItem> dataItems, IExecutionContext context) throws ExecutionStoppedException{
        List<IDataItem> result = new ArrayList<>();
        for(IDataItem dataItem : dataItems){
            // One input item can become several output items, or none when an "=" expression
            // yields an empty list, so the children of each result container are appended in input
            // order rather than one item per input.
            result.addAll(resolveReplaceableFromItem(dataItem, context).getDataChildren());
        }
        return result;
        
    }

    private static IDataContainer resolveReplaceableFromItem(IDataItem dataItem, IExecutionContext context) throws ExecutionStoppedException{
        // A replaceable item is replaced outright by its component's output; an empty result is
        // logged as an error and stops execution instead of silently dropping the item.
        if(dataItem instanceof ReplaceableDataItem){
              IXaReplaceable component = ((ReplaceableDataItem)dataItem).getComponent();
              IDataContainer container = component.interpreteReplaceable(context);
              if(container.isEmpty()){
                  context.getLogger().log("DataResolver", "The component " + component + " returned no resulting data", ILogger.Severity.ERROR);
                  throw new ExecutionStoppedException("The component " + component + " returned no resulting data");
              }

              return container;
        }
        else if(dataItem.isSimple()){
              /*
               * Make sure variables are properly substituted and also look for light javascript syntax
               * that starts with "=" like "=num1" or a full-out expression like "=num1+'someExtra'"
               */
              if(dataItem.getValue().get().contains("${")){
                  // Substitution is checked before the "=" prefix, so a simple value like "=${a}"
                  // is only substituted as text and never evaluated as an expression.
                  try{
                    return DataContainer.create(DataFactory.create(VariableSubstitution.substituteVariables(dataItem.getValue().get(), context)));
                  } catch (InvalidContextDataException | InvalidDataPathException ex) {
                      throw new ExecutionStoppedException(StringUtils.join(new String[]{
                          "Unable to substitute variable in dataitem with path: ", DataPathConstructor.constructJSPath(dataItem), 
                          ". Error:", ex.getMessage()}), ex);
                  }                  
              }
              else if(dataItem.getValue().get().startsWith("=")){
                  // Everything after the first "=" is the expression, e.g. "=num1+'x'" gives
                  // "num1+'x'".
                  String expression = StringUtils.substringAfter(dataItem.getValue().get(), "=");
                  try {
                      List<IDataItem> items = resolveJS(expression, context, dataItem);
                      // A simple item must resolve to at most one item; more than one stops
                      // execution, while zero gives an empty container, so the item vanishes from
                      // the resolved list.
                      if(items.size() > 1){
                          context.getLogger().log("DataResolver", "Too many data items returned by expression for data item value:"+dataItem.getValue().get(), items, ILogger.Severity.ERROR);
                          throw new ExecutionStoppedException("Expected value expression returned more than one data item. It can only return one data itam. Expression:"+dataItem.getValue().get());
                      }
                      return DataContainer.create(items);
                  }  
                  catch (InvalidContextDataException | InvalidDataPathException ex) {
                      throw new ExecutionStoppedException(StringUtils.join(new String[]{
                          "Unable to evaluate variable expression in dataitem with path: ", DataPathConstructor.constructJSPath(dataItem), 
                          ". Error:", ex.getMessage()}), ex);
                  }
                  catch (ScriptException ex) {
                      throw new ExecutionStoppedException(StringUtils.join(new String[]{
                          "Unable to execute value expression for simple dataitem with path: ", DataPathConstructor.constructJSPath(dataItem), ". Expression:",
                          dataItem.getValue().get()}), ex);
                  }   
              }
              else{
                // Values with neither "${" nor a leading "=" are returned as they are, wrapped in
                // a container.
                return DataContainer.create(dataItem);
              }
                                    
        }
        else{
              // The expected value is substituted first and then evaluated if the result starts
              // with "=". A value like "=${n}+1" with n set to 2 therefore becomes "=2+1" before
              // the expression after "=" is run.
              Optional<String> expected = dataItem.getExpected();
              if(expected.isPresent()){
                  if(expected.get().contains("${")){
                    try{
                      expected = Optional.of(VariableSubstitution.substituteVariables(expected.get(), context));
                    } catch (InvalidContextDataException | InvalidDataPathException ex) {
                        throw new ExecutionStoppedException(StringUtils.join(new String[]{
                            "Unable to substitute variable in expected value for dataitem with path: ", DataPathConstructor.constructJSPath(dataItem), 
                            ". Error:", ex.getMessage()}), ex);
                    }
                  }
                  if(expected.get().startsWith("=")){
                      String expression = StringUtils.substringAfter(expected.get(), "=");
                      try {
                          List<IDataItem> items = resolveJS(expression, context, dataItem);
                          if(items.size() > 1){
                              context.getLogger().log("DataResolver", "Too many data items returned by expression for data item expected value:"+expected.get(), items, ILogger.Severity.ERROR);
                              throw new ExecutionStoppedException("Expected value expression returned more than one data item. It can only return one data itam. Expression:"+expected.get());
                          }
                          // An expression that yields nothing makes the expected value an empty
                          // string; a single result supplies its own value, which may be absent.
                          expected = (items.size()==0)?Optional.of(""): items.get(0).getValue();
                      }  
                      catch (InvalidContextDataException | InvalidDataPathException ex) {
                          throw new ExecutionStoppedException(StringUtils.join(new String[]{
                              "Unable to evaluate expected value expression in dataitem with path: ", DataPathConstructor.constructJSPath(dataItem), 
                              ". Error:", ex.getMessage()}), ex);
                      }
                      catch (ScriptException ex) {
                          throw new ExecutionStoppedException(StringUtils.join(new String[]{
                              "Unable to execute expected value expression for dataitem with path: ", DataPathConstructor.constructJSPath(dataItem), ". Expression:",
                              expected.get()}), ex);
                      }                        

                  }
              }
              // The rebuilt item keeps the name, hexed and deactive flags and verify expression,
              // and takes the resolved expected value; getName().get() assumes every complex item
              // has a name.
              DataFactory.Builder builder = DataFactory.createBuilder()
                      .setName(dataItem.getName().get())
                      .setHexed(dataItem.isHexed())
                      .setDeactive(dataItem.isDeactive())
                      .setExpected(expected)
                      .setVerifyExpression(dataItem.getVerifyExpression());
              
              // This branch applies only when the complex item carries its own value with a
              // marker; otherwise its children are resolved below.
              if(dataItem.getValue().isPresent() && dataItem.getName().isPresent() && (dataItem.getValue().get().startsWith("=") || dataItem.getValue().get().contains("${"))){
                  // "${" wins over "=" here as well, so a value like "=${x}" becomes a single
                  // substituted string child and is never evaluated.
                  if(dataItem.getValue().isPresent() && dataItem.getValue().get().contains("${")){
                      try {
                          String value = VariableSubstitution.substituteVariables(dataItem.getValue().get(), context);
                          return DataContainer.create(builder.addDataItem(DataFactory.create(value)).build());
                      } catch (InvalidContextDataException ex) {
                          throw new ExecutionStoppedException("Unable to substitute variable in data. "+ ex.getMessage(), ex);
                      } catch (InvalidDataPathException ex) {
                          throw new ExecutionStoppedException("Unable to substitute variable in data. "+ ex.getMessage(), ex);
                      } 
                      
                  }
                  // Unlike the simple-item path, the expression may return any number of items and
                  // all of them become children of the rebuilt item.
                  String expression = StringUtils.substringAfter(dataItem.getValue().get(), "=");
                  try {
                      List<IDataItem> items = resolveJS(expression, context, dataItem);
                      return DataContainer.create(builder.addDataItems(items).build());
                  } catch (InvalidContextDataException | InvalidDataPathException ex) {
                      throw new ExecutionStoppedException(StringUtils.join(new String[]{
                          "Unable to evaluate value expression in dataitem with path: ", DataPathConstructor.constructJSPath(dataItem), 
                          ". Error:", ex.getMessage()}), ex);
                  } catch (ScriptException ex) {
                      throw new ExecutionStoppedException("Unable to execute value expression for dataitem element "+dataItem.getName().get()+". Expression: "+expression, ex);
                  }
              }
              // Each child is resolved recursively, and since one child can expand into several
              // items, the children of each result container are all added in order.
              List<IDataItem> newChildren = new ArrayList<>();
              for(IDataItem child : dataItem.getDataChildren()){
                    IDataContainer c = resolveReplaceableFromItem(child, context);
                    newChildren.addAll(c.getDataChildren());
              }
              // If every child resolved to nothing, the item is built with no children at all.
              if(newChildren.isEmpty()){
                   return DataContainer.create(builder.build());
              } else{
                   return DataContainer.create(builder.addDataItems(newChildren).build());
              }
        }        
    }
    
    /**
     * A simple reference such as "num1" is wrapped as "${num1}" and substituted, always giving
     * exactly one string item. Any other expression runs as a script with context variables
     * available and returns whatever list of items it produces.
     */
    private static List<IDataItem> resolveJS(String expression, IExecutionContext context, IDataItem dataItem) throws ExecutionStoppedException, InvalidContextDataException, InvalidDataPathException, ScriptException{
        if(DataPathVerifier.isJavascriptSimpleReference(expression)){
            return Lists.newArrayList(DataFactory.create(VariableSubstitution.substituteVariables("${"+expression+"}", context)));
        }
        else{
             return Expression.createBuilder().setContext(context).setUseContextVariables(true).setExpression(expression).build().execute();
        }
    
    }
}
