/*
 * Base for builders of executable nodes, holding an optional id and a description; setters return
 * the builder as its subtype U for chaining.
 */
package com.elnetec.xatester.xaunit.builders;

import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

public abstract class AbstractXaExecutableBuilder<T extends IXaExecutable, U extends IXaExecutableBuilder<T>> implements IXaExecutableBuilder<T> {

  protected Optional<String> id = Optional.absent();
  protected String description;
  
  public U setDescription(final String description) {
    this.description = description;
    return (U)this;
  }

  public U setId(final String id) {
    // Null and empty strings both become absent, so an empty id is never stored.
    this.id = Optional.fromNullable(Strings.emptyToNull(id));
    return (U)this;
  }

  public U setId(final Optional<String> id) {
    // The same rule applies to an Optional: a present empty string is turned into absent.
    if (id.isPresent() && id.get().isEmpty()) {
      this.id = Optional.absent();
    } else {
      this.id = id;
    }
    return (U)this;
  }
  
  public Optional<String> getId() {
    return id;
  }
  
  public String getDescription() {
    return description;
  }
  
}
