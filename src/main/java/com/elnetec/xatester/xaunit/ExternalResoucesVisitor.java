/*
 * Maps the file paths of external resources referenced by a unit to the components that reference
 * them. Variables with a file path are recorded directly. A subscript is recorded, and its file is
 * also parsed and walked with a new visitor, so resources of nested subscripts are gathered
 * recursively. Paths found in a subscript are re-expressed relative to the directory of this
 * visitor's context file.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.SubscriptComponent;
import com.elnetec.xatester.xaunit.extensions.VariableComponent;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.google.common.base.Optional;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.jdom2.JDOMException;

public class ExternalResoucesVisitor implements IVisitor
{
    public List<IXaReferencable> components = new ArrayList<>();
    /**
     * A later entry with an equal path replaces the earlier one.
     */
    Map<IPath, IXaExecutable> resources = new HashMap<>();
    private final IPath contextPath;
    
    public ExternalResoucesVisitor(IPath contextPath)
    {
        this.contextPath = contextPath;
    }
    
    @Override
    public void visit(IASTNode node)
    {
        if(node instanceof VariableComponent)
        {
            VariableComponent component = (VariableComponent) node;
            if(component.getFilePath().isPresent())
            {
                resources.put(component.getFilePath().get(), component);
            }
        }
        else
            if(node instanceof SubscriptComponent)
            {
                SubscriptComponent component = (SubscriptComponent) node;
                resources.put(component.getFilePath().get(), component);
                
                // collect the subscript's own resources, relative to this context
                IPath path = contextPath.removeLastSegments(1).append(component.getFilePath().get());
                try
                {
                    IXaUnit xaUnit = XaUnitParser.parse(new FileInputStream(path.toFile()), Optional.of(path));
                    ExternalResoucesVisitor newVisitor = new ExternalResoucesVisitor(path);
                    xaUnit.getAST().accept(newVisitor);
                    
                    for(Map.Entry<IPath, IXaExecutable> entry : newVisitor.resources.entrySet())
                    {
                        // Continuing the example, a nested resource data.csv becomes
                        // a/sub/data.csv, and then sub/data.csv relative to a.
                        IPath finalPath =
                            path.removeLastSegments(1).append(entry.getKey()).makeRelativeTo(contextPath.removeLastSegments(1));
                        resources.put(finalPath, entry.getValue());
                    }
                    
                }
                catch(JDOMException | IOException | ParseException e)
                {
                    // A subscript that cannot be read or parsed keeps its own entry but
                    // contributes no nested resources. The error is only printed.
                    e.printStackTrace();
                }
            }
    }
    
    public Map<IPath, IXaExecutable> getResources()
    {
        return resources;
    }
    
}
