/*
 * Element that may be backed by a file, exposing its optional path.
 */
package com.elnetec.xatester.xaunit.ast;

import com.google.common.base.Optional;

import org.eclipse.core.runtime.IPath;

public interface IExternalResource {
  
  public Optional<IPath> getFilePath();
  
}
