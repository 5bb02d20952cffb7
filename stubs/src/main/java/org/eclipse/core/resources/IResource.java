// Stand-in for the Eclipse workspace (org.eclipse.core.resources): a file, folder or project.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IResource
{
    boolean exists();

    /** The path inside the workspace, starting with the project name. */
    IPath getFullPath();

    /** The path in the local file system. */
    IPath getLocation();

    IProject getProject();

    void delete(boolean force, IProgressMonitor monitor) throws CoreException;

    void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException;
}
