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
     * Keeps the lines as the archive's runner output of this name, after the lines it has already
     * when append is set, and writes them to that file in the project's Output folder too.
     */
    public void addRunnerOutput(String archiveURL, List<String> lines, boolean append, String logFileName,
        String projectRootPath, IProgressMonitor monitor)
    {
        File archiveFile = new File(URI.createURI(archiveURL).toFileString());
        Element archive = load(archiveFile);
        Element output = null;
        for (Element e : archive.getChildren("runnerOutput"))
            if (logFileName.equals(e.getAttributeValue("name")))
                output = e;
        if (output != null && !append)
            output.removeContent();
        else if (output == null)
            archive.addContent(output = new Element("runnerOutput").setAttribute("name", logFileName));
        for (String line : lines)
            output.addContent(new Element("line").setText(line));
        EditingUtility.save(archive, archiveFile);
        try
        {
            FileUtils.writeLines(new File(new File(projectRootPath, TotalTestTypeEnum.OUTPUT.foldername), logFileName),
                StandardCharsets.UTF_8.name(), lines, append);
        }
        catch (IOException e)
        {
            throw new WrappedException(e);
        }
    }

    /** Keeps the lines as the archive's abend information. */
    public void addAbendInfo(String archiveURL, List<String> lines)
    {
        File archiveFile = new File(URI.createURI(archiveURL).toFileString());
        Element archive = load(archiveFile);
        archive.removeChildren("abendInfo");
        Element abend = new Element("abendInfo");
        for (String line : lines)
            abend.addContent(new Element("line").setText(line));
        EditingUtility.save(archive.addContent(abend), archiveFile);
    }

    private static Element load(File archiveFile)
    {
        return archiveFile.exists() ? EditingUtility.load(archiveFile) : new Element("archive");
    }
}
