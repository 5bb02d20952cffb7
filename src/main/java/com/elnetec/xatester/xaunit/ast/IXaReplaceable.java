package com.elnetec.xatester.xaunit.ast;

import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;

/**
 * Any element that is replaceable should implement this
 */
public interface IXaReplaceable extends IXaComponent {
  
  /**
   * Returns the resolved data of this replaceable element. The returned data should be treated as read only.
   */
  public IDataContainer interpreteReplaceable(IExecutionContext context) throws ExecutionStoppedException;
        
}
