/*
 * Root node of a parsed tree, built as a composite by passing an absent optional to its parent
 * class. It reports the type id AST, exposes no referencable data and refuses to be interpreted.
 */
package com.elnetec.xatester.xaunit.ast;

import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.extensions.AbstractXaComposite;
import com.google.common.base.Optional;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The top level AST element. It cannot be interpreted itself.
 */
public class AST extends AbstractXaComposite {
  
  public AST() {
    super(Optional.<String>absent());
  }
  
  @Override
  public String getLangTypeId() {
    return "AST";
  }
  
  @Override
  public IXaExecutable interprete(final IExecutionContext context, final IProgressMonitor pmonitor) throws ExecutionStoppedException {
    // Any direct call fails with UnsupportedOperationException, so callers must interpret the
    // children instead.
    throw new UnsupportedOperationException("AST itself cannot be interpreted");
  }
  
  @Override
  public Optional<IDataContainer> getReferencableData() {
    return Optional.absent(); 
  }
}
