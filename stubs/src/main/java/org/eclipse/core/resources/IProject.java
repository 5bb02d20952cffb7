// Stand-in for the Eclipse workspace (org.eclipse.core.resources): a project, a folder directly
// below the workspace root.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProject extends IResource
{
    IFolder getFolder(String name);

    void create(IProgressMonitor monitor) throws CoreException;

    boolean isOpen();

    void open(IProgressMonitor monitor) throws CoreException;
}
