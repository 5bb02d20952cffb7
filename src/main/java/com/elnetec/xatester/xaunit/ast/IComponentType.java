/*
 * Describes a component type by id and label, and lists its data extension ids either overall or
 * as a set for one environment type.
 */
package com.elnetec.xatester.xaunit.ast;

import com.elnetec.xatester.xaunit.platforms.IEnvironmentType;

import java.util.List;
import java.util.Set;

public interface IComponentType {
  
  public String getId();
  
  public String getLabel();
  
  public List<String> getDataExtensionIds();
  
  public Set<String> getDataExtensionIds(IEnvironmentType type);
  
}
