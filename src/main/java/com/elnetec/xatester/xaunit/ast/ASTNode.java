package com.elnetec.xatester.xaunit.ast;

import com.elnetec.xatester.xaunit.IVisitor;

/**
 * Base of the nodes in the parsed test tree: keeps the parent and the line number (-1 until set)
 * and visits the node before its children.
 */
public abstract class ASTNode implements IASTNode {

	private IASTNode parent;
	private int lineNumber = -1;

	@Override
	public void accept(IVisitor visitor) {
		visitor.visit(this);
		// Children are walked depth first in getChildren order, so a visitor sees each parent
		// before any of its descendants.
		for (IASTNode child : getChildren()) {
			child.accept(visitor);
		}
	}

	@Override
	public IASTNode getParent() {
		return parent;
	}

	@Override
	public void setParent(IASTNode parent) {
		this.parent = parent;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public void setLineNumber(int number) {
		this.lineNumber = number;
	}
}
