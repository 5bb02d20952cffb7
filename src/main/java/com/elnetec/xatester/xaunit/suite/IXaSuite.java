package com.elnetec.xatester.xaunit.suite;

import com.google.common.base.Optional;

import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Suite of tests
 *
 */
public interface IXaSuite {

  /**
   * @return short description of the test suite
   */
  public String getDescription();

  /**
   * Used alongside the description to identify the suite.
   */
  public String getName();

  /**
   * Absent when no repository id was set.
   */
  public Optional<String> getRepositortyId();

  /**
   * @return file path
   */
  public Optional<IPath> getFilePath();

  /**
   * @return list of environment paths
   */
  public List<IPath> getContextPaths();

  /**
   * @return if <code>true</code> the suite should stop at the first test case that fail
   */
  public boolean isHaltAtFailure();

}
