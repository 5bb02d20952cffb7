package com.elnetec.xatester.xaunit.ast;

import com.google.common.base.Optional;

/**
 * A component that other elements can point at by id.
 */
public interface IXaReferencable extends IXaComponent {

  /**
   * Returns the optional id. This is used in functions/tests etc to identify elements.
   */
  public Optional<String> getId();
  
  /**
   * Returns the referencable data (usually a IDataContainer). If this component does not accept references
   * then 'absent' is returned
   */
  public Optional<IDataContainer> getReferencableData();
  
}
