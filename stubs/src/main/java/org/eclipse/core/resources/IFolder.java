// Stand-in for the Eclipse workspace (org.eclipse.core.resources): a folder.
package org.eclipse.core.resources;

public interface IFolder extends IResource
{
    IFile getFile(String name);
}
