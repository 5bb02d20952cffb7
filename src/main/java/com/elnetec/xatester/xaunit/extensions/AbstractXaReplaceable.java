package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaReplaceable;

import java.util.Collections;
import java.util.List;

/**
 * The base class for all the Xa Replaceable lang types. Xa Replaceable lang types contribute to data
 * 
 */
public abstract class AbstractXaReplaceable extends AbstractXaLangType implements IXaReplaceable {

	@Override
	public List<? extends IASTNode> getChildren() {
		// Replaceable types are leaves of the tree and never report child nodes.
		return Collections.emptyList();
	}

}
