// Stand-in for the unit-test runner's model editing: reads and writes the XML files of test scenarios
// and archives.
package com.elnetec.unittest.eclipse.common.util.editing;

import com.elnetec.unittest.eclipse.core.model.xml.archive.Archive;
import com.elnetec.unittest.eclipse.core.model.xml.testscenario.Testscenario;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class EditingUtility
{
    private EditingUtility()
    {
    }

    public static EditingDomain createDefaultEditingDomain()
    {
        return new AdapterFactoryEditingDomain(new ComposedAdapterFactory(), new BasicCommandStack());
    }

    public static Testscenario loadTestscenario(IFile file, EditingDomain editingDomain)
    {
        return new Testscenario(load(file.getLocation().toFile()));
    }

    public static Archive loadArchive(File file, EditingDomain editingDomain)
    {
        return new Archive(load(file));
    }

    /** The root element of an XML file; a file that cannot be read or parsed throws WrappedException. */
    public static Element load(File file)
    {
        try
        {
            return new SAXBuilder().build(file).detachRootElement();
        }
        catch (JDOMException | IOException e)
        {
            throw new WrappedException(e);
        }
    }

    public static void save(Element root, File file)
    {
        try (OutputStream out = FileUtils.openOutputStream(file))
        {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root.detach()), out);
        }
        catch (IOException e)
        {
            throw new WrappedException(e);
        }
    }

    /** Puts the element into the archive (made if missing) in place of its children of the same name and name attribute. */
    public static void saveInArchive(Element content, File archiveFile)
    {
        Element archive = archiveFile.exists() ? load(archiveFile) : new Element("archive");
        archive.getChildren(content.getName())
            .removeIf(e -> Objects.equals(e.getAttributeValue("name"), content.getAttributeValue("name")));
        save(archive.addContent(content), archiveFile);
    }
}
