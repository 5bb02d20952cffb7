package com.elnetec.xatester.xaunit.ast;

import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The base interface for all executable components
 */
public interface IXaExecutable extends IXaReferencable {
  
  /**
   * Returns a description, if available. This is used to show a name in the tool, or to use as 
   * the desciption in any reporting.
   */
  public String getDescription();
  
  /**
   * Executes the statement
   */
  public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException, InterruptedException;
  
}
