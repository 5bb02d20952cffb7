// Stand-in for the Eclipse workspace (org.eclipse.core.resources): a file.
package org.eclipse.core.resources;

public interface IFile extends IResource
{
}
