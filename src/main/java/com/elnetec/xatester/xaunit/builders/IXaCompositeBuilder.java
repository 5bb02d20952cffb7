/*
 * Builder for composite nodes that manages child builders by appending, inserting at an index,
 * removing or replacing one, each returning the builder for chaining.
 */
package com.elnetec.xatester.xaunit.builders;

import com.elnetec.xatester.xaunit.ast.IXaComposite;

public interface IXaCompositeBuilder<T extends IXaComposite> extends IXaComponentBuilder<T> {
  
  public IXaCompositeBuilder<T> addComponent(IXaExecutableBuilder<?> component);
  
  public IXaCompositeBuilder<T> addComponent(int index, IXaExecutableBuilder component);
  
  public IXaCompositeBuilder<T> removeComponent(IXaExecutableBuilder component);
  
  public IXaCompositeBuilder<T> replaceComponent(IXaExecutableBuilder component, IXaExecutableBuilder newComponent);
}
