/*
 * Marker type for builders whose product is an executable node.
 */
package com.elnetec.xatester.xaunit.builders;

import com.elnetec.xatester.xaunit.ast.IXaExecutable;

public interface IXaExecutableBuilder<T extends IXaExecutable> extends IXaComponentBuilder<T> {

}
