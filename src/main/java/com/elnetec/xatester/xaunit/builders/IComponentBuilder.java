/*
 * Builder for components that also takes input and output data containers and a label before build
 * is called.
 */
package com.elnetec.xatester.xaunit.builders;

import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;

public interface IComponentBuilder<T extends IComponent> extends IXaComponentBuilder<T> {

  public IComponentBuilder<T> setInputContainer(IDataContainer data); 

  public IComponentBuilder<T> setOutputContainer(IDataContainer data); 

  public IComponentBuilder<T> setLabel(String label);

}
