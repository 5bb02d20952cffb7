package com.elnetec.xatester.xaunit.ast;

import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.google.common.base.Optional;

import java.util.List;

/**
 * The top level container for hierarchical data.
 * This is where the root of the tree is located
 */
public interface IDataContainer extends IDataItem {

  /**
   * If true, then no data in this container is allowed to be written back to the 
   * data sources.
   */
  public boolean isSimulated();
  
  /**
   * Whether the container holds no data
   */
  public boolean isEmpty();
  
  /**
   * Redeclared so the container's own value is read as an optional, like any other data item.
   */
  @Override
  public Optional<String> getValue();

  /**
   * Return the first level children which are data items
   */
  @Override
  public List<IDataItem> getDataChildren();
      
  /**
   * Unlike IASTNode, the children here are typed as data items.
   */
  @Override
  public List<IDataItem> getChildren();
  
  /**
   * The adding of children can only be postfix to the container, not in interpreted methods
   */
  @Override
  public void addChild(IDataItem newChild);
  
  /**
   * The adding of children can only be postfix to the container, not in interpreted methods
   */
  @Override
  public void addChild(int index, IDataItem newChild);

  /**
   * Removes a first level child from this container.
   */
  @Override
  public void deleteChild(IDataItem item);

  /**
   * Absent until mainframe data has been attached through setMDataContainer.
   */
  public Optional<MDataContainer> getMDataContainer();
  
  public void setMDataContainer(MDataContainer mDataContainer);
}
