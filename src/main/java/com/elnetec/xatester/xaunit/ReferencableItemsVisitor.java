/*
 * Collects referencable nodes and their ids in traversal order, in one of two modes chosen by the
 * constructor. With a context component, it records only the nodes visited up to and including
 * that component. With an id to find, it walks everything and remembers the node whose id matches,
 * ignoring case.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

public class ReferencableItemsVisitor implements IVisitor
{
    /**
     * Holds non-empty ids in visit order; duplicates are kept.
     */
    public List<String> ids = new ArrayList<>();
    
    /**
     * Holds only nodes that carry referencable data, whether or not they have an id.
     */
    public List<IXaReferencable> components = new ArrayList<>();
    
    public final Optional<String> findId; // never null
    
    public final Optional<IXaComponent> contextComponent; // never null
    
    public IXaReferencable component;
    
    /** toggle used to indicate to stop visiting once we reach our context component. */
    private boolean contextComponentFound = false;
    
    public ReferencableItemsVisitor(final Optional<IXaComponent> contextComponent)
    {
        this.findId = Optional.absent();
        this.contextComponent = contextComponent;
    }
    
    public ReferencableItemsVisitor(final String findId)
    {
        this.findId = Optional.of(findId);
        this.contextComponent = Optional.absent();
    }
    
    @Override
    public void visit(IASTNode node)
    {
        /* We must not continue to visit once we reach our context component (if applicable). */
        if(contextComponentFound)
            return;
        
        // The node is compared by identity. The flag is set before processing, so the context
        // component itself is still recorded and only the nodes after it are skipped.
        if(this.contextComponent.isPresent() && this.contextComponent.get() == node)
            contextComponentFound = true;
        
        if(node instanceof IXaReferencable)
        {
            IXaReferencable component = (IXaReferencable) node;
            if(component.getReferencableData().isPresent())
                components.add(component);
            if(component.getId().isPresent() && component.getId().get().length() > 0)
            {
                ids.add(component.getId().get());
                
                // If several ids match, the last one visited wins.
                if(findId.isPresent() && findId.get().equalsIgnoreCase(component.getId().get()))
                    this.component = component;
            }
        }
    }
    
    public List<String> getIds()
    {
        return ids;
    }
    
    public List<IXaReferencable> getComponents()
    {
        return components;
    }
    
    public Optional<IXaReferencable> getComponent()
    {
        return Optional.fromNullable(component);
    }
}
