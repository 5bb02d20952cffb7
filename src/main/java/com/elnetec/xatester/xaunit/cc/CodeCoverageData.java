/*
 * Mutable holder for one component's coverage result, filled through setters and read back through
 * getters. The hit and untouched line arrays and the tag list are returned as the stored objects
 * themselves, so a caller that changes them changes this object's state.
 */
package com.elnetec.xatester.xaunit.cc;

import com.elnetec.xatester.xaunit.execution.CCLevelType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the Code Coverage Data of a component.
 * 
 * All coverage and hit lines info is consolidated to this class.
 *
 */
public class CodeCoverageData {
  
  private String componentName;
  /**
   * Plain int with no range check; the setter stores whatever value it is given.
   */
  private int coveragePercentage;
  /**
   * Defaults to line level until setLevel is called.
   */
  private CCLevelType level = CCLevelType.LINE;
  /**
   * Final and without a setter; tags are added through the list returned by getTags.
   */
  private final List<String> tags = new ArrayList<>();
  private String sourceCode;
  /**
   * Starts as an empty array rather than null, so readers can iterate it before any setter runs.
   */
  private Integer[] hitLines = new Integer[0];
  
  /**
   * Has the same empty default as hitLines.
   */
  private Integer[] untouchedLines = new Integer[0];

  private int executionCount;
 
  public Integer[] getUntouchedLines() {
    return untouchedLines;
  }

  public void setUntouchedLines(final Integer[] untouchedLines) {
    this.untouchedLines = untouchedLines;
  }

  public String getComponentName() {
    return componentName;
  }
  
  public void setComponentName(final String componentName) {
    this.componentName = componentName;
  }
  
  public int getCoveragePercentage() {
    return coveragePercentage;
  }
  
  public void setCoveragePercentage(final int coveragePercentage) {
    this.coveragePercentage = coveragePercentage;
  }
  
  public Integer[] getHitLines() {
    return hitLines;
  }
  
  public void setHitLines(final Integer[] hitLines) {
    this.hitLines = hitLines;
  }

  public CCLevelType getLevel() {
    return level;
  }

  public void setLevel(final CCLevelType level) {
    this.level = level;
  }
    
  public String getSourceCode() {
    return sourceCode;
  }
  
  public void setSourceCode(final String sourceCode) {
    this.sourceCode = sourceCode;
  }
  
  public List<String> getTags() {
    return tags;
  }
  
  public int getExecutionCount() {
    return executionCount;
  }
  
  public void setExecutionCount(final int executionCount) {
    this.executionCount = executionCount;
  }
  
  
}
