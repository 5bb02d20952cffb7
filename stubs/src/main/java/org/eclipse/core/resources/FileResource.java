// Stand-in for the Eclipse workspace (org.eclipse.core.resources): the workspace, its root and every
// resource in it, each a path below the workspace folder; the local file system is its only state.
package org.eclipse.core.resources;

import com.elnetec.totaltest.common.platform.util.CommonUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Maps each workspace path onto the local folder below rootLocation and reads the file system on
 * every call, where Eclipse keeps a tree of resources.
 */
final class FileResource implements IWorkspace, IWorkspaceRoot, IProject, IFolder, IFile
{
    static final FileResource WORKSPACE = new FileResource(Path.ROOT);

    private final IPath path;

    private FileResource(IPath path)
    {
        this.path = path.setDevice(null).makeAbsolute();
    }

    private static IPath rootLocation()
    {
        File area = CommonUtil.getWorkspaceDirectory();
        return area == null ? new Path(System.getProperty("java.io.tmpdir")).append("workspace") : new Path(area.getPath());
    }

    @Override
    public IWorkspaceRoot getRoot()
    {
        return WORKSPACE;
    }

    @Override
    public IFile getFileForLocation(IPath location)
    {
        IPath root = rootLocation();
        return root.isPrefixOf(location) && location.segmentCount() > root.segmentCount() + 1
            ? getFile(location.removeFirstSegments(root.segmentCount())) : null;
    }

    @Override
    public IFile getFile(IPath fullPath)
    {
        return new FileResource(fullPath);
    }

    @Override
    public IProject getProject(String name)
    {
        return new FileResource(Path.ROOT.append(name));
    }

    @Override
    public IProject getProject()
    {
        return getProject(path.segment(0));
    }

    @Override
    public IFolder getFolder(String name)
    {
        return new FileResource(path.append(name));
    }

    @Override
    public IFile getFile(String name)
    {
        return new FileResource(path.append(name));
    }

    @Override
    public IPath getFullPath()
    {
        return path;
    }

    @Override
    public IPath getLocation()
    {
        return rootLocation().append(path);
    }

    @Override
    public boolean exists()
    {
        // Unlike Eclipse, which answers from its workspace tree, this stub counts a file made
        // outside the workspace without any refresh.
        return getLocation().toFile().exists();
    }

    @Override
    public boolean isOpen()
    {
        return exists();
    }

    @Override
    public void create(IProgressMonitor monitor) throws CoreException
    {
        // Unlike Eclipse, which throws when the resource already exists, this stub lets an
        // existing folder pass.
        if (!getLocation().toFile().mkdirs() && !exists())
            throw error("Unable to create ", null);
    }

    @Override
    public void open(IProgressMonitor monitor) throws CoreException
    {
        if (!exists())
            throw error("Resource does not exist: ", null);
    }

    @Override
    public void refreshLocal(int depth, IProgressMonitor monitor)
    {
        // the file system is read on every call, so there is nothing to refresh
    }

    @Override
    public void delete(boolean force, IProgressMonitor monitor) throws CoreException
    {
        try
        {
            FileUtils.forceDelete(getLocation().toFile());
        }
        catch (IOException e)
        {
            throw error("Unable to delete ", e);
        }
    }

    private CoreException error(String message, Throwable cause)
    {
        return new CoreException(new Status(IStatus.ERROR, "org.eclipse.core.resources", message + path, cause));
    }
}
