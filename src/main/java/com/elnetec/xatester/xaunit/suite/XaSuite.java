/*
 * Describes a test suite with its name, description, repository id, file path, context paths and
 * whether to halt at the first failure. A mutable Builder collects these values, either one by one
 * or copied from another suite, and build hands them to a private constructor. The suite keeps its
 * own copy of the context path list, so builder changes after build do not reach it.
 */
package com.elnetec.xatester.xaunit.suite;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Default implementation of the {@link IXaSuite} interface
 *
 */
public class XaSuite implements IXaSuite {

  /**
   * Builder for the XaTest test suite
   *
   */
  public static class Builder {
    private String description;
    private String name;
    /**
     * Stays absent if never set, and build passes that absent value on to the suite.
     */
    private Optional<IPath> path = Optional.absent();
    /**
     * Stays absent unless set, and passes to the suite unchanged.
     */
    private Optional<String> repositoryId = Optional.absent();
    private final List<IPath> contextPaths = new ArrayList<IPath>();
    private boolean haltAtFailure;

    public Builder setRepositoryId(Optional<String> repositoryId) {
      this.repositoryId = repositoryId;
      return this;
    }

    /**
     * Null and empty strings both become absent; any other string is kept as given.
     */
    public Builder setRepositoryId(String repositoryId) {
      this.repositoryId = Optional.fromNullable(Strings.emptyToNull(repositoryId));
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setHaltAtFailure(boolean haltAtFailure) {
      this.haltAtFailure = haltAtFailure;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setPath(Optional<IPath> path) {
      this.path = path;
      return this;
    }

    /**
     * Adds to any paths already present rather than replacing them.
     */
    public Builder addContextPaths(List<IPath> contextPaths) {
      this.contextPaths.addAll(contextPaths);
      return this;
    }

    /**
     * Each file becomes a path from its path string, appended after the existing entries.
     */
    public Builder addContextFiles(List<File> contextFiles) {
      for (File file : contextFiles) {
        this.contextPaths.add(new Path(file.getPath()));
      }
      return this;
    }

    public Builder addContextPath(IPath contextPath) {
      this.contextPaths.add(contextPath);
      return this;
    }

    /**
     * Context paths are appended to those already collected, while every other field is
     * overwritten with the source suite's value.
     */
    public Builder fromXaSuite(IXaSuite suite) {
      this.contextPaths.addAll(suite.getContextPaths());
      this.description = suite.getDescription();
      this.haltAtFailure = suite.isHaltAtFailure();
      this.path = suite.getFilePath();
      this.name = suite.getName();
      this.repositoryId = suite.getRepositortyId();
      return this;
    }

    /**
     * Returns the live list, so callers can add or remove entries before build.
     */
    public List<IPath> getContextPaths() {
      return contextPaths;
    }

    public IXaSuite build() {
      return new XaSuite(this);
    }
  }

  /**
   * Returns a new builder for the XaTest test suite
   */
  public static Builder createBuilder() {
    return new Builder();
  }

  private final String description;
  private final String name;
  private final Optional<String> repositoryId;

  private final Optional<IPath> path;

  private final List<IPath> contextPaths = new ArrayList<IPath>();
  private final boolean haltAtFailure;

  /**
   * Context paths are copied into the suite's own list; the other values are taken over as they
   * are.
   */
  private XaSuite(Builder builder) {
    this.description = builder.description;
    this.path = builder.path;
    this.contextPaths.addAll(builder.contextPaths);
    this.haltAtFailure = builder.haltAtFailure;
    this.name = builder.name;
    this.repositoryId = builder.repositoryId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isHaltAtFailure() {
    return haltAtFailure;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public Optional<IPath> getFilePath() {
    return path;
  }

  @Override
  public List<IPath> getContextPaths() {
    // Returns the internal list itself, so a caller's changes show up in later calls.
    return contextPaths;
  }

  @Override
  public Optional<String> getRepositortyId() {
    return repositoryId;
  }

}
