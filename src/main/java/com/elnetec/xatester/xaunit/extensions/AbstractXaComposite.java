/*
 * Keeps an ordered list of executable children and makes each added or replacing child point its
 * parent back at this node. getChildComponents and getChildren return that same list. visit hands
 * the visitor to each child in list order.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaComposite;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract implementation of the IXaComposite interface
 * 
 */
public abstract class AbstractXaComposite extends AbstractXaExecutable implements IXaComposite {

	/**
	 * Insertion order is execution and visiting order. Subclasses and callers that take this list
	 * by reference share it.
	 */
	protected final List<IXaExecutable> components = new ArrayList<IXaExecutable>();

	/**
	 * Constructor
	 * 
	 * @param id the id of the component
	 */
	public AbstractXaComposite(Optional<String> id) {
		super(id);
	}

	@Override
	public List<IXaExecutable> getChildComponents() {
		// Returns the live backing list, not a copy.
		return this.components;
	}

	@Override
	public void addComponent(IXaExecutable component) {
		Preconditions.checkArgument(component != null, "Component cannot be null");
		component.setParent(this);
		this.components.add(component);
	}

	@Override
	public void addComponent(int index, IXaExecutable component) {
		component.setParent(this);
		this.components.add(index, component);
	}

	@Override
	public void removeComponent(IXaExecutable component) {
		this.components.remove(component);
	}

	@Override
	public void replaceComponent(IXaExecutable component, IXaExecutable newComponent) {
		Preconditions.checkArgument(component != null, "Component cannot be null");
		Preconditions.checkArgument(newComponent != null, "newComponent cannot be null");
		// The new child is inserted at the old one's index before the old one is removed, so it
		// takes the old position. For example, replacing B in [A,B,C] with X gives [A,X,B,C] and
		// then [A,X,C].
		int i = components.indexOf(component);
		components.add(i, newComponent);
		newComponent.setParent(this);
		this.components.remove(component);
	}

	public void visit(IVisitor visitor) {

		// Only the children accept the visitor here; this node itself is not passed to it.
		for (IXaExecutable component : this.components) {
			component.accept(visitor);
		}
	}

	@Override
	public List<? extends IASTNode> getChildren() {
		return components;
	}

}
