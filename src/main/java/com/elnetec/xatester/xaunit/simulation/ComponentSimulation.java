/*
 * Base for simulations of a named component that produce their data through simulate(context). The
 * three-argument simulate ignores the component and the resolved data and delegates to that
 * method, so subclasses supply it along with the metadata container. The class also keeps data
 * file paths and file content that are set from outside, reports no component id and marks its
 * source as not an XML file.
 */
package com.elnetec.xatester.xaunit.simulation;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.eclipse.core.runtime.IPath;

public abstract class ComponentSimulation implements ISimulation
{

    private final String componentName;
    private Optional<IPath> absoluteFilePath = Optional.absent();
    private Optional<IPath> relativeFilePath = Optional.absent();
    private String fileContent;
    
    /**
     * A relative path throws IllegalArgumentException before anything is stored, so
     * getDataFilePath returns either absent or an absolute path.
     */
    public void setDataFilePath(IPath path)
    {
        Preconditions.checkArgument(path.isAbsolute(), "Path must be absolute");
        this.absoluteFilePath = Optional.of(path);
        
    }
    
    /**
     * This mirrors setDataFilePath in the other direction: an absolute path throws
     * IllegalArgumentException.
     */
    public void setRelativeFilePath(IPath path)
    {
        Preconditions.checkArgument(!path.isAbsolute(), "Path must be relative");
        this.relativeFilePath = Optional.of(path);
        
    }
    
    public String getFileContent()
    {
        return fileContent;
        
    }

    public void setFileContent(String fileContent)
    {
        this.fileContent = fileContent;
        
    }
    
    /**
     * The component and resolved data are not used here; every call yields whatever the subclass's
     * simulate(context) returns.
     */
    @Override
    public IDataContainer simulate(IExecutionContext context, IXaExecutable component, IDataContainer resolvedData)
    {
        return simulate(context);
    }

    public ComponentSimulation(String componentName)
    {
        this.componentName = componentName;
    }

    @Override
    public Optional<String> getComponentId()
    {
        return Optional.<String> absent();
    }

    @Override
    public String getComponentName()
    {
        return this.componentName;
    }

    @Override
    public Optional<IPath> getDataFilePath()
    {
        return absoluteFilePath;
    }
    
    @Override
    public Optional<IPath> getRelativeFilePath()
    {
        return relativeFilePath;
    }

    @Override
    public boolean isXMLFile()
    {
        return false;
    }

}
