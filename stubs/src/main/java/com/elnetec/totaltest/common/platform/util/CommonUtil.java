// Stand-in for the maker's platform utilities: workspace folder and version of the common library.
package com.elnetec.totaltest.common.platform.util;

import java.io.File;

public final class CommonUtil
{
    private CommonUtil()
    {
    }

    /** The workspace folder, or null when the program runs without one. */
    public static File getWorkspaceDirectory()
    {
        String area = System.getProperty("osgi.instance.area"); // as the Eclipse launcher sets it
        if (area == null || area.isEmpty())
        {
            return null;
        }
        return new File(area.startsWith("file:") ? area.substring(5) : area);
    }

    /** Host services keep no temporary files in this stand-in, so there is nothing to clean. */
    public static void cleanHostServicesDirectory(File workspaceDirectory)
    {
    }

    public static String getTotalTestVersion()
    {
        String version = CommonUtil.class.getPackage().getImplementationVersion();
        return version != null ? version : "unknown";
    }
}
