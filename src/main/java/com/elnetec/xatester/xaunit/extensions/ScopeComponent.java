/*
 * Groups child executables into a named block that runs them in order and returns a fresh scope
 * holding their results. interprete hands the children to XaUnitInterpreter and then reports
 * success or failure from the execution cache's exception. A disabled scope skips its children and
 * returns an empty scope with the same name. The constructor sets each child's parent to the new
 * scope. Builder.fromExisting copies the children by rebuilding each one through the factory
 * registered for its type.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.XaUnitInterpreter;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScopeComponent extends AbstractXaComposite {

    /** Component ID */
    public static final String COMPONENT_ID = "Scope";

    /**
     * Not final because setName can change it later; both setName and build refuse null.
     */
    private String name;
    private final boolean disabled;

	public static class Builder
			implements IXaComponentBuilder<ScopeComponent> {
        private String name;
        private String description;
        private boolean disabled;
		/**
		 * Children are kept in the order they were added, and that order is the order of
		 * execution.
		 */
		private final List<IXaExecutable> components = new ArrayList<>();

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder addComponents(List<IXaExecutable> components) {
			this.components.addAll(components);
            return this;
        }

		public Builder setDisabled(boolean disabled) {
			this.disabled = disabled;
			return this;
		}
    	public Builder addComponent(IXaExecutable component) {
    		components.add(component);
    		return this;
    	}

    	@Override
    	public Builder fromExisting(ScopeComponent component) {
    	    name = component.name;
    	    description = component.description;
            disabled = component.isDisabled();

			for (final IXaExecutable child : component.getChildComponents()) {

				@SuppressWarnings("unchecked")
                final IXaComponentFactory<IXaExecutable> factory = XaComponentRegistry
                        .getInstance().getFactory(child).get();

				addComponent(factory.createBuilder().fromExisting(child).build());
			}
    		return this;
    	}

    	@Override
    	public ScopeComponent build() {
            // Only the name is validated; the description may be null and the child list may be
            // empty.
            Preconditions.checkArgument(name != null, " name cannot be null");
            return new ScopeComponent(this);
    	}
	}

	public static Builder createBuilder() {
        return new Builder();
    }

    public ScopeComponent(Builder builder) {
        super(Optional.absent());
        this.name = builder.name;
        this.description = builder.description;
        this.disabled = builder.disabled;
        // Each child's parent becomes this scope, and a child passed to a second scope is
        // reparented to that one.
        getChildComponents().addAll(builder.components);
		for (final IXaExecutable component : getChildComponents()) {
            component.setParent(this);
        }
    }

	public void setName(String name) {
		Preconditions.checkArgument(name != null, " name cannot be null");
        this.name = name;
    }

    public String getName() {
        return name;        
    }

	@Override
	public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException {
        final ILogger logger = context.getLogger();
        final String label = "Scope";

        logger.log(label, "Interpreting Scope name:" + getName(), ILogger.Severity.INFO);
        // The returned scope carries only the name: it has no children, no description, and its
        // disabled flag is the builder default of false.
        if (disabled) {
            logger.log(label, "Scope element is disabled", ILogger.Severity.WARNING);
            return ScopeComponent.createBuilder().setName(getName()).build();
        }

		//interpret children
        final List<IXaExecutable> resultingExecutables = XaUnitInterpreter.interpretChildComponents(context, getChildComponents(), pmonitor);

        /*
		 * Check if completed
         */
        if (!context.getExecutionCache().getException().isPresent()) {
            // Success is decided only by whether the execution cache holds an exception after the
            // children ran. The resulting children are returned in both cases.
            logger.log(label, "Scope completed", ILogger.Severity.INFO);
        } else {
            logger.log(label, "Scope completed unexpectedly. A child component failed.", ILogger.Severity.ERROR);
        }

        /*
         * Return new component.
         */
        return ScopeComponent.createBuilder().setName(getName()).addComponents(resultingExecutables).build();
	}

	@Override
	public Optional<IDataContainer> getReferencableData() {
        return Optional.<IDataContainer>absent();
    }

	public boolean isDisabled() {
		return disabled;
	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

}
