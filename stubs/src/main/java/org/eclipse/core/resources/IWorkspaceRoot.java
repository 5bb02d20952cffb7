// Stand-in for the Eclipse workspace (org.eclipse.core.resources): the workspace root folder.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IWorkspaceRoot
{
    /** The file at this local file system location, or null when it is not inside a project of the workspace. */
    IFile getFileForLocation(IPath location);

    IFile getFile(IPath fullPath);

    IProject getProject(String name);
}
