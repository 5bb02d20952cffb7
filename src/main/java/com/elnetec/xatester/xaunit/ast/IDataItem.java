package com.elnetec.xatester.xaunit.ast;

import com.elnetec.xatester.xaunit.data.MData;
import com.google.common.base.Optional;

import java.util.List;

/**
 * The base interface for data. Note there is no 'resolvedValue' property on this. Any 
 * feature containing a reference to other data items should have some kind of 'result' container so
 * the original structure is maintained
 */
public interface IDataItem extends IASTNode {

  /**
   * Return the data value of the data item.
   */
  public Optional<String> getValue();

  /**
   * Returns the name of the data item
   */
  public Optional<String> getName();
  
  /**
   * The expected value of the data item.
   */
  public Optional<String> getExpected();

  /**
   * Return the data value of the data item verify-expression.
   */
  public Optional<String> getVerifyExpression();

  /**
   * Holds the recorded value when a verification did not hold; absent otherwise.
   */
  public Optional<String> getVerifiedFalse();
  
  /**
   * Records the value that failed verification, read back by getVerifiedFalse.
   */
  public void setVerifedFalse(String value);
  
  /**
   * Return the children of this data item
   */
  public List<IDataItem> getDataChildren();
  /**
   * A simple item is a leaf holding a value rather than a group of children.
   */
  public boolean isSimple();
  /**
   * Inserts at the given position, shifting later children along.
   */
  public void addChild(int index, IDataItem newChild);

  /**
   * The adding of children can only be postfix to the container, not in interpreted methods
   */
  public void addChild(IDataItem newChild);

  /**
   * Removes a direct child of this item.
   */
  public void deleteChild(IDataItem item);
  
  /**
   * Whether the value is held in hex form.
   */
  public boolean isHexed();
  
  /**
   * Returns whether this data item is deactive, i.e. its data is normally not read as a value.
   * 
   * @return true if the item is deactive
   */
  public boolean isDeactive();
  
  /**
   * If the item has 'mData' there is some mainframe data associated with this item. This can be
   * synchronized
   */
  public Optional<MData> getMData();
  
  /**
   * Applies the given mainframe data to this data item and returns the item
   */
  public IDataItem setMData(MData mData);
}
