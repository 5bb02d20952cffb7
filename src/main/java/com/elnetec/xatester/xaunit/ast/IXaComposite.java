/*
 * Executable node that owns an ordered list of executable children, with methods to append, insert
 * at an index, remove, or replace one child with another.
 */
package com.elnetec.xatester.xaunit.ast;

import java.util.List;

public interface IXaComposite extends IXaExecutable {

  /**
   * Return the first level children which are all components
   */
  public List<IXaExecutable> getChildComponents();
  
  public void addComponent(IXaExecutable componentToAdd);
  
  public void addComponent(int index, IXaExecutable componentToAdd);
  
  public void removeComponent(IXaExecutable componentToRemove);
  
  public void replaceComponent(IXaExecutable componentToRemove, IXaExecutable newComponent);
  
}
