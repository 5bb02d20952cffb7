/*
 * Builder contract: load state from an existing node, then build a node.
 */
package com.elnetec.xatester.xaunit.builders;

import com.elnetec.xatester.xaunit.ast.IXaComponent;

public interface IXaComponentBuilder<T extends IXaComponent> {

  public IXaComponentBuilder<T> fromExisting(T component);

  public T build();

}
