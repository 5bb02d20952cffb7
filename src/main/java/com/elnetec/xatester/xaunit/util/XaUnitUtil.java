/*
 * Looks up items in an xaUnit's parse tree and metadata: the nearest enclosing component of a
 * node, and metadata definitions or component data matched by name, with one overload also
 * matching by type, ignoring case. Each lookup returns the first match in list order, or absent
 * when nothing matches.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.AST;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

public class XaUnitUtil {

  /**
   * Returns the node itself when it is a component, otherwise walks up its parents, stopping at a
   * null parent or at the AST root.
   */
  public static Optional<IXaComponent> getParentComponent(IASTNode node) {
    if (node == null || node instanceof AST) {
      return Optional.absent();
    }
    if (node instanceof IXaComponent) {
      return Optional.of((IXaComponent) node);
    }
    return getParentComponent(node.getParent());

  }

  /**
   * A null or empty name returns absent without scanning the definitions.
   */
  public static Optional<MDataContainer> getMDataDefinition(String name, IXaUnit xaUnit) {
    if (Strings.isNullOrEmpty(name)) {
      return Optional.absent();
    }
    for (MDataContainer container : xaUnit.getMDataDefinitions()) {
      if (container.getName().equalsIgnoreCase(name)) {
        return Optional.of(container);
      }
    }
    return Optional.absent();
  }

  public static Optional<MComponentData> getMComponentData(IComponent component, IXaUnit xaUnit) {
    for (MComponentData mData : xaUnit.getMetaComponentData()) {
      if (mData.getName().equalsIgnoreCase(component.getComponentName())) {
        return Optional.of(mData);
      }
    }
    return Optional.absent();
  }

  /**
   * Both the name and the type must match, each compared ignoring case.
   */
  public static Optional<MComponentData> getMComponentData(String componentName, String componentType,
          IXaUnit xaUnit) {
    for (MComponentData mData : xaUnit.getMetaComponentData()) {
      if (mData.getName().equalsIgnoreCase(componentName) && mData.getType().equalsIgnoreCase(componentType)) {
        return Optional.of(mData);
      }
    }
    return Optional.absent();
  }
}
