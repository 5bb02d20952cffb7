package com.elnetec.xatester.xaunit.ast;

import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.data.MockupSelectionRule;
import com.elnetec.xatester.xaunit.data.Setup;
import com.elnetec.xatester.xaunit.data.SnapshotRestoreData;
import com.elnetec.xatester.xaunit.extensions.SQLSelectComponent;
import com.elnetec.xatester.xaunit.extensions.VerifyRemoteFileComponent;
import com.google.common.base.Optional;

import java.util.List;

/**
 * This class represents the xaunit test component, i.e. the component under test.
 */
public interface IComponent extends IXaExecutable {
  
  /**
   * Get the component name aka program
   */
  public String getComponentName();
  
  /**
   * Get the saved snapshot data for this component test
   */
  public List<SnapshotRestoreData> getSnapshotData();

  /**
   * Get the optional top level data container aka INP (input data)
   */
  public Optional<IDataContainer> getDataContainer();

  /**
   * Get the optional SQL select executed after the component
   */
  public Optional<SQLSelectComponent> getPostSqlSelect();
  
  /**
   * Remote file checks run for this component; an empty list means none.
   */
  public List<VerifyRemoteFileComponent> getVerifyRemoteFileComponents();
  
  /**
   * Get test component job name for this one
   */
  public Optional<String> getJobName();
  
  /**
   * Whether changes made by the component run are rolled back.
   */
  public boolean isRollback();

  /**
   * Get the containsStaticSubmodule
   */
  public boolean isContainsStaticSubmodule();
  
  /**
   * Get the mockups for the component
   */
  public List<Mockup> getMockups();
  
  /**
   * Rules for choosing among the mockups returned by getMockups.
   */
  public List<MockupSelectionRule> getMockupSelectionRules();
  
  /**
   * Get the setups for the component
   */
  public Optional<Setup> getSetup();
  
  /**
   * Get the expect abend
   */
  public boolean isExpectAbend();

  /**
   * Get the HALT execution
   */
  public boolean isHaltExecution();
}
