package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.SubscriptComponent;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.google.common.base.Optional;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.jdom2.JDOMException;

/**
 * Gathers referencable items by id from nodes before the context component, pulling in items from
 * subscript files too.
 */
public class ReferencableWIthSubscriptsVisitor implements IVisitor
{
    private boolean after = false; // set once we've reached our context component
    
    public final Optional<IXaComponent> contextComponent; // never null
    
    /** The collection of subscripts that have been found, only valid after visiting. **/
    private final List<SubscriptComponent> subscripts = new ArrayList<>();
    
    /** The list of ids of all referencable items found, only valid after visiting. **/
    private final List<String> ids = new ArrayList<>();
    
    /** The map of id -> referencable items found, only valid after visiting. **/
    private final Map<String, IXaReferencable> refMap = new HashMap<>();
    
    /** The path to the .xaunit file associated with this visitor. Can be absent if not run on a file. **/
    private final Optional<IPath> xaunitFilePath;
    
    /**
     * Has no file path, so a subscript with a relative path raises IllegalArgumentException during
     * the visit.
     */
    public ReferencableWIthSubscriptsVisitor(final IXaComponent contextComponent)
    {
        this.contextComponent = Optional.of(contextComponent);
        this.xaunitFilePath = Optional.absent();
    }
    
    public ReferencableWIthSubscriptsVisitor(final Optional<IPath> xaunitPath,
        final Optional<IXaComponent> contextComponent)
    {
        this.contextComponent = contextComponent;
        this.xaunitFilePath = xaunitPath;
    }
    
    /**
     * @return the subscripts
     */
    public List<SubscriptComponent> getSubscripts()
    {
        return this.subscripts;
    }
    
    /**
     * @return the referenceables
     */
    public Collection<IXaReferencable> getReferenceables()
    {
        return this.refMap.values();
    }
    
    /**
     * @return the ids
     */
    public List<String> getIds()
    {
        return this.ids;
    }
    
    /**
     * @param id the id of the referencable item
     * @return the item with that id, or absent if none was found
     */
    public Optional<IXaReferencable> getReferenceable(final String id)
    {
        // Looks up the id exactly as stored, so the case must match.
        return Optional.fromNullable(this.refMap.get(id));
    }
    
    @Override
    public void visit(final IASTNode node)
    {
        
        /* We must not continue to visit once we reach our context component (if applicable). */
        if(this.after)
            return;
        
        // Unlike ReferencableItemsVisitor, the context component itself is excluded.
        if(this.contextComponent.isPresent() && node == this.contextComponent.get())
        {
            this.after = true;
            return;
        }
        
        // A referencable node without an id falls through to the subscript branch, so a node that
        // is both is still treated as a subscript.
        if(node instanceof IXaReferencable && ((IXaReferencable) node).getId().isPresent())
        {
            final IXaReferencable component = (IXaReferencable) node;
            checkAndAdd(component);
        }
        else if(node instanceof SubscriptComponent)
        {
            final SubscriptComponent subscript = (SubscriptComponent) node;
            this.subscripts.add(subscript);
            
            // visit the subscript's x.xaunit <file> to extract all the referenceable items
            if(subscript.getFilePath().isPresent())
            {
                IPath filePath = subscript.getFilePath().get();
                
                try
                {
                    // A relative subscript path resolves against the folder of this xaunit file.
                    if(!filePath.isAbsolute())
                    {
                        if(this.xaunitFilePath.isPresent())
                        {
                            filePath = this.xaunitFilePath.get().removeLastSegments(1).append(filePath);
                        }
                        else
                        {
                            // Thrown outside the catch below, so it reaches the caller of visit.
                            throw new IllegalArgumentException(
                                "Subscript cannot be located as its path is relative and the Test Scenario is defined without a file pat"
                                    + "h");
                        }
                    }
                    final IXaUnit subXaUnit = XaUnitParser.parse(new FileInputStream(filePath.toFile()),
                        Optional.of(filePath));
                    // The nested visitor has no context component, so it reads the whole subscript
                    // file, nested subscripts included.
                    final ReferencableWIthSubscriptsVisitor subVisitor =
                        new ReferencableWIthSubscriptsVisitor(Optional.of(filePath), Optional.<IXaComponent> absent());
                    // Items from the subscript go through checkAndAdd, so they obey the same id
                    // rules as local ones.
                    subXaUnit.getAST().visit(subVisitor);
                    
                    for(final IXaReferencable ref : subVisitor.getReferenceables())
                    {
                        checkAndAdd(ref);
                    }
                }
                catch(IOException | JDOMException | ParseException e)
                {
                    // A subscript that cannot be read or parsed is skipped, and the visit goes on
                    // with the next node.
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Empty ids are skipped. A repeated id replaces the earlier item in refMap but is added again
     * to ids, so ids can hold duplicates that refMap lacks.
     */
    private void checkAndAdd(final IXaReferencable component)
    {
        if(component.getId().isPresent() && component.getId().get().length() > 0)
        {
            this.refMap.put(component.getId().get(), component);
            this.ids.add(component.getId().get());
        }
    }
}
