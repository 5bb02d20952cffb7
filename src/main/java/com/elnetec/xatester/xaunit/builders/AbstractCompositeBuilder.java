/*
 * Base for builders of composite nodes. It keeps an ordered list of child builders and a
 * description, and each mutator returns the builder cast to its own subtype U so that calls can be
 * chained.
 */
package com.elnetec.xatester.xaunit.builders;

import com.elnetec.xatester.xaunit.ast.IXaComposite;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCompositeBuilder<T extends IXaComposite, U extends IXaCompositeBuilder<T>> implements IXaCompositeBuilder<T> {
  
  protected final List<IXaExecutableBuilder<IXaExecutable>> components = new ArrayList<>();
  protected String description;
  
  public U setDescription(final String description) {
    this.description = description;
    return (U) this;
  }
  
  public String getDescription() {
    return description;
  }
  
  @Override
  public U addComponent(final IXaExecutableBuilder<?> component) {
    components.add((IXaExecutableBuilder<IXaExecutable>) component);
    return (U) this;
  }

  @Override
  public U removeComponent(final IXaExecutableBuilder component) {
    // Removes only the first equal entry; a builder that is not in the list is ignored.
    components.remove(component);
    return (U) this;
  }

  @Override
  public U addComponent(final int index, final IXaExecutableBuilder component) {
    components.add(index, component);
    return (U) this;
  }

  @Override
  public U replaceComponent(final IXaExecutableBuilder component, final IXaExecutableBuilder newComponent) {
    // The position is looked up first so the new builder lands where the old one was; replacing
    // the second of [a, b, c] with d gives [a, d, c]. An unknown builder fails the check and
    // leaves the list unchanged.
    final int index = components.indexOf(component);
    Preconditions.checkArgument(index != -1, "Component does not exist in the components list");
    components.remove(component);
    components.add(index, newComponent);
    return (U) this;
  }

}
