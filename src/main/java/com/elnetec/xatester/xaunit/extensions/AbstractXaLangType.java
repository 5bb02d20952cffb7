package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.ASTNode;
import com.elnetec.xatester.xaunit.ast.IXaComponent;

/**
 * AbstractXaLangType is the base class for the Xa lang types
 * 
 */
public abstract class AbstractXaLangType extends ASTNode implements IXaComponent {

}
