/*
 * Turns mockup selection rules into an XML document. Each rule names a mockup id and a module, and
 * each of its field rules is located inside sample data built from that mockup's metadata; this
 * gives the field's start, length, type and top-level index. Mockups are first indexed by id, then
 * every rule's mockup is resolved through SimulationHelper.createMockup. A SelectionRules root
 * holding one SelectionRule element per rule is returned as pretty-printed XML.
 */
package com.elnetec.xatester.xaunit.simulation;

import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.DataPathNavigator;
import com.elnetec.xatester.xaunit.data.FieldRule;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.data.MockupSelectionRule;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class MockupSelectionRuleHelper {

	private static XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());


	public static String createSelectionXML(IExecutionContext context,
			List<MockupSelectionRule> selectionRules, List<Mockup> mockups) throws InvalidDataPathException,
			JDOMException, IOException, ParseException {

		Element root = new Element("SelectionRules");

		// create mockup map
		Map<String, Mockup> map = new HashMap<String, Mockup>();
		// Mockups without an id are skipped and so cannot be referenced by a rule; when ids
		// repeat, the later mockup replaces the earlier one in the map.
		for (Mockup mockup : mockups) {
			if (mockup.getId().isPresent())
				map.put(mockup.getId().get(), mockup);
		}

		for (MockupSelectionRule rule : selectionRules) {

			// An unknown mockup id throws IllegalArgumentException and aborts the whole document.
			Preconditions
					.checkArgument(map.containsKey(rule.getMockupId()), "The selection rule uses a mockup id:%s that does not exist in the mockup list",
							rule.getMockupId());
			Mockup mockup = map.get(rule.getMockupId());
			
			ISimulation simulation = SimulationHelper.createMockup(context, mockup);
			MDataContainer mDataContainer = simulation.getMDataContainer();
			
			Element selectionEl = new Element("SelectionRule");
			selectionEl.setAttribute("moduleName", rule.getModuleName());
			selectionEl.setAttribute("mockupId", rule.getMockupId());
			root.addContent(selectionEl);
			for (FieldRule fieldRule : rule.getFieldRules()) {
				// The field is searched in sample data generated only from the metadata container,
				// not in the output of simulate, so positions come from the layout definition.
				DataPathNavigator navigator = new DataPathNavigator(DataFactory.createSample(mDataContainer),
						DataPath.create(fieldRule.getDataPath()));
				DataPathNavigator.Position pos = navigator.findPosition();
				MData mData = pos.getDataItem().getMData().get();
				Element fieldRuleEl = new Element("FieldRule");
				selectionEl.addContent(fieldRuleEl);
				// Start and top-level index are zero-based in the position and written one-based,
				// e.g. a field at top-level start 0 in the first top-level item gets start "1" and
				// topLevelIndex "1".
				fieldRuleEl.setAttribute("start", Integer.toString(pos.getTopLevelStart() + 1));
				fieldRuleEl.setAttribute("length", Integer.toString(pos.getLength()));
				fieldRuleEl.setAttribute("type", mData.getType().getType().getSerializedName());
				fieldRuleEl.setAttribute("topLevelIndex", Integer.toString(pos.getToplevelIndex() + 1));
				fieldRuleEl.setAttribute("operator", fieldRule.getOperator().name());
				fieldRuleEl.setAttribute("value", fieldRule.getValue());
				fieldRuleEl.setAttribute("dataPath", fieldRule.getDataPath());
			}
		}

		// build result xml document			
		return outputter.outputString(root);		
	}

}
