// Stand-in for the unit-test runner's project utilities: a project's dataset allocations, kept in
// allocations.properties in the project folder.
package com.elnetec.unittest.eclipse.common.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

public final class ProjectUtilities
{
    private ProjectUtilities()
    {
    }

    /** The allocations of the project; none when the project has no allocations file. */
    public static Properties getAllocationProperties(File projectFolder) throws IOException
    {
        Properties allocations = new Properties();
        File file = new File(projectFolder, "allocations.properties");
        if (file.isFile())
            try (Reader reader = Files.newBufferedReader(file.toPath()))
            {
                allocations.load(reader);
            }
        return allocations;
    }
}
