// Stand-in for the unit-test runner's archive converter: adds the runner job's output and abend to the
// archive of a run.
package com.elnetec.unittest.eclipse.builderparser.converter.archive;

import com.elnetec.unittest.eclipse.common.nature.TotalTestTypeEnum;
import com.elnetec.unittest.eclipse.common.util.editing.EditingUtility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.jdom2.Element;

public class ArchiveUtilities
{
    /**
     * Keeps the lines as the archive's runner output of this name, and writes them to that file in the
     * project's Output folder too; both are replaced (no caller appends).
     */
    public void addRunnerOutput(String archiveURL, List<String> lines, boolean append, String logFileName,
        String projectRootPath, IProgressMonitor monitor)
    {
        EditingUtility.saveInArchive(lines(new Element("runnerOutput").setAttribute("name", logFileName), lines), file(archiveURL));
        try
        {
            FileUtils.writeLines(new File(new File(projectRootPath, TotalTestTypeEnum.OUTPUT.foldername), logFileName),
                StandardCharsets.UTF_8.name(), lines);
        }
        catch (IOException e)
        {
            throw new WrappedException(e);
        }
    }

    /** Keeps the lines as the archive's abend information. */
    public void addAbendInfo(String archiveURL, List<String> lines)
    {
        EditingUtility.saveInArchive(lines(new Element("abendInfo"), lines), file(archiveURL));
    }

    private static File file(String archiveURL)
    {
        return new File(URI.createURI(archiveURL).toFileString());
    }

    private static Element lines(Element element, List<String> lines)
    {
        lines.forEach(line -> element.addContent(new Element("line").setText(line)));
        return element;
    }
}
