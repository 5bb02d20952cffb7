/*
 * Pauses the executing thread for a fixed number of milliseconds when interpreted, logging a
 * message before and after the pause. The nested builder collects the count and a description and
 * rejects negative counts in build. Interpreting returns a new component with the same values
 * instead of this instance. The component has no children and no referencable data, so it never
 * adds anything to the execution cache.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A component that stops running for a given number of milliseconds
 */
public class WaitComponent extends AbstractXaExecutable implements IXaExecutable
{
    public static class Builder implements IXaComponentBuilder<WaitComponent>
    {
        /**
         * Stays 0 unless set; build accepts 0, and interprete then skips the sleep entirely.
         */
        private int milliseconds;
        private String description;

        public Builder setMilliseconds(int milliseconds)
        {
            this.milliseconds = milliseconds;
            return this;
        }

        public Builder setDescription(String description)
        {
            this.description = description;
            return this;
        }
        
        /**
         * Overwrites whatever was set on this builder with the component's count and description,
         * so a following build gives an equal component.
         */
        @Override
        public Builder fromExisting(WaitComponent component)
        {
            milliseconds = component.milliseconds;
            description = component.getDescription();
            return this;
        }

        @Override
        public WaitComponent build()
        {
            // A negative count fails here with IllegalArgumentException; 0 passes. The public
            // constructor below does no such check.
            Preconditions.checkArgument(milliseconds >= 0, "Number of Milliseconds must be larger or equal 0");  
            return new WaitComponent(milliseconds, description);
        }
    }

    /**
     * Create the builder for this component
     * @return - the builder
     */
    public static Builder createBuilder()
    {
        return new Builder();
    }

    public static final String COMPONENT_ID = "Wait";

    private final int milliseconds;
    
    /**
     * Create a WaitComponent
     * @param milliseconds - the number of milliseconds to wait
     * @param description - description of this component
     */
    public WaitComponent(int milliseconds, String description)
    {
        // Passes an absent id, so a wait component carries no id that other components could
        // reference.
        super(Optional.<String>absent());
        this.description = description;
        this.milliseconds = milliseconds;
    }

    @Override
    public String getLangTypeId()
    {
        return COMPONENT_ID;
    }

    /**
     * get the number of miliseconds to wait
     * @return - the number of miliseconds to wait
     */
    public int getMilliseconds()
    {
        return milliseconds;
    }

    @Override
    public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException
    {
        ILogger logger = context.getLogger();
        logger.log(COMPONENT_ID, "Stopping running thread for " + this.milliseconds + " milliseconds", ILogger.Severity.INFO);
        // Only a positive count blocks the thread; with 0 the two log lines follow each other
        // directly.
        if (milliseconds > 0)
        {
            try
            {
                Thread.sleep(milliseconds);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        logger.log(COMPONENT_ID, "Now continuing", ILogger.Severity.INFO);
        // Builds a fresh component from the same count and description, leaving this instance
        // untouched.
        return new WaitComponent(milliseconds, description);
    }

    @Override
    public Optional<IDataContainer> getReferencableData()
    {
        // Absent, so nothing produced by a wait can be looked up by later steps.
        return Optional.absent();
    }

    @Override
    public List<? extends IASTNode> getChildren()
    {
        return Collections.emptyList();
    }

}
