/*
 * Converts code coverage records between a list of CodeCoverageData objects and a JDOM "CC"
 * element that holds one child element per record. serialize writes component name, level,
 * percentage and execution count as attributes, and source, hit lines and untouched lines as
 * optional child elements; parse reads the same layout back, so both methods must keep the same
 * element and attribute names. Line lists are stored as comma-separated integers.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.execution.CCLevelType;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.CDATA;
import org.jdom2.Element;

/**
 * Code coverage serializer.
 * 
 *
 */
public class CodeCoverageSerializer {

	/**
	 * Constructs the code coverage data and delivers the result as list of code coverage data
	 * 
	 * @param root the root element 
	 * @return the list code coverage data
	 */
	public static List<CodeCoverageData> parse(Element root) {
		List<CodeCoverageData> ccData = new ArrayList<>();
		
		// A root without a CC child yields an empty list, not null.
		if (root.getChild("CC") != null)
		{
			// Every child of CC is read as a record whatever its element name; serialize names
			// them "data".
			for(Element dataEl: root.getChild("CC").getChildren()) 
			{
				CodeCoverageData data = new CodeCoverageData();
				data.setComponentName(dataEl.getAttributeValue("componentName"));
				data.setLevel(CCLevelType.fromValue(dataEl.getAttributeValue("level")));
				// Integer.parseInt throws NumberFormatException when percentage or executionCount
				// is missing or not numeric; no default is applied.
				data.setCoveragePercentage(Integer.parseInt(dataEl.getAttributeValue("percentage")));
				data.setExecutionCount(Integer.parseInt(dataEl.getAttributeValue("executionCount")));
				// When HitLines is absent or empty the setter is not called. Otherwise "3,7,12"
				// becomes {3, 7, 12}; StringUtils.split drops empty tokens, so "3,,7" gives {3,
				// 7}.
				if (!Strings.isNullOrEmpty(dataEl.getChildText("HitLines"))) {
					String[] linesStr = StringUtils.split(dataEl.getChildText("HitLines"), ",");
					Integer[] lines = new Integer[linesStr.length];
					for(int i=0; i<lines.length; i++) {
						lines[i] = Integer.parseInt(linesStr[i]);
					}
					data.setHitLines(lines);
				}
				if (!Strings.isNullOrEmpty(dataEl.getChildText("UntouchedLines"))) {
					String[] linesStr = StringUtils.split(dataEl.getChildText("UntouchedLines"), ",");
					Integer[] lines = new Integer[linesStr.length];
					for(int i=0; i<lines.length; i++) {
						lines[i] = Integer.parseInt(linesStr[i]);
					}
					data.setUntouchedLines(lines);
				}
				data.setSourceCode(dataEl.getChildText("Source"));
				ccData.add(data);
			}
			return ccData;
			
		}
		return ccData;
	}
	/**
	 * Serializes the code coverage data.
	 * 
	 * @param codeCoverage the code coverage data to serialize. 
	 * @return the serialized data as element. 
	 */
	public static Element serialize(List<CodeCoverageData> codeCoverage) {
		Element cc = new Element("CC");
		
		for(CodeCoverageData ccData: codeCoverage) {
			Element data = new Element("data")
				.setAttribute("componentName", ccData.getComponentName())
				.setAttribute("level", ccData.getLevel().getValue())
				.setAttribute("percentage", Integer.toString(ccData.getCoveragePercentage()))
				.setAttribute("executionCount", Integer.toString(ccData.getExecutionCount()));
			if (!Strings.isNullOrEmpty(ccData.getSourceCode())) {
				// CDATA keeps source text that contains markup characters such as < or & readable
				// as-is.
				data.addContent(new Element("Source").addContent(new CDATA(ccData.getSourceCode())));
			}
			// getHitLines() and getUntouchedLines() are dereferenced, so they must not return
			// null; an empty array omits the element, matching the empty check in parse.
			if (ccData.getHitLines().length > 0) {
				data.addContent(new Element("HitLines").setText(StringUtils.join(ccData.getHitLines(), ",")));
			}
			if (ccData.getUntouchedLines().length > 0) {
				data.addContent(new Element("UntouchedLines").setText(StringUtils.join(ccData.getUntouchedLines(), ",")));
			}
			cc.addContent(data);
		}
		return cc;
	}
}
