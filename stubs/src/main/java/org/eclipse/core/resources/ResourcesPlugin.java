// Stand-in for the Eclipse workspace (org.eclipse.core.resources), backed by a local folder: the
// folder named by osgi.instance.area (as Eclipse's -data sets it), else <tmp>/workspace.
package org.eclipse.core.resources;

public final class ResourcesPlugin
{
    private ResourcesPlugin()
    {
    }

    public static IWorkspace getWorkspace()
    {
        return FileResource.WORKSPACE;
    }
}
