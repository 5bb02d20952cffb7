package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.suite.IXaSuiteResult;

import org.eclipse.core.runtime.IPath;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes Sonar generic coverage XML: one file element per component, with a lineToCover entry for
 * each hit line and each untouched line.
 */
public class SonarCodeCoverageOutputGenerator {
		
	private static XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
	
	/**
	 * 
	 * @param componentSourceFolderPath The path absolute to the SonarQube project to the PROG/IMS source.  For example: test/demo/PROG
	 * @param fileExtension the extension to append to the component name
	 * @param result the result containing code coverage information
	 * @return String of XML that can be consumed by sonar
	 */
	public static String generate(IPath componentSourceFolderPath, String fileExtension, IXaSuiteResult result)
	{
		//Generate XML
	    Element root = new Element("coverage").setAttribute("version", "1");
		
		for(CodeCoverageData codeCoverage : result.getCodeCoverage())
		{
			root.addContent(createCCElement(componentSourceFolderPath, fileExtension, codeCoverage));
		}
		
		return SonarCodeCoverageOutputGenerator.outputter.outputString(root);
		
	}
	
	private static Element createCCElement(IPath componentSourceFolderPath, String fileExtension, CodeCoverageData codeCoverage)
	{
		
		// Example: folder test/demo/PROG, component X and extension cbl give the path
		// test/demo/PROG/X.cbl.
		Element fileEl = new Element("file").setAttribute("path", componentSourceFolderPath.append(codeCoverage.getComponentName()).addFileExtension(fileExtension).toString());
		
		for(int line : codeCoverage.getHitLines()) 
		{
			fileEl.addContent(new Element("lineToCover").setAttribute("lineNumber",Integer.toString(line)).setAttribute("covered","true"));
		}
		
		// A line listed both as hit and as untouched produces two entries.
		for(int line : codeCoverage.getUntouchedLines()) 
		{
			fileEl.addContent(new Element("lineToCover").setAttribute("lineNumber",Integer.toString(line)).setAttribute("covered","false"));
		}
		
		return fileEl;
	}
	

	
}
