/*
 * Turns a list of verify rules into the line-based rule text that the host reads. toHostRules
 * first resolves each rule's data path against one sample container built from the data
 * definition. It gives each distinct field a generated name A0, A1 and so on. It then emits fixed
 * header lines, one define line per field (its byte offset, length and type code), and one select
 * or verify line per rule. Each rule group is followed by a blank line. toHostRulesAsString joins
 * these lines with newlines and rejects any line longer than 80 characters. Rule values are
 * checked against the field's MData, and non-numeric values are quoted.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.DataPathNavigator;
import com.elnetec.xatester.xaunit.data.IFieldRule;
import com.elnetec.xatester.xaunit.data.IVerifyRule;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.data.MNumericDataType;
import com.elnetec.xatester.xaunit.data.MNumericDisplayDataType;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Serializes the abstract {@link com.elnetec.xatester.xaunit.data.IVerifyRule} to the xat file format understood by the host.
 */
public class VerifyRuleToHostSerializer {

	/**
	 * Serializes the rules to a string that can be sent to the host. 
	 */
	public static String toHostRulesAsString(MDataContainer mDataDefinition, List<IVerifyRule> rules) throws InvalidDataPathException {
		StringBuilder b = new StringBuilder();
		for(String line : toHostRules(mDataDefinition, rules)) {
			// The limit of 80 + 1 allows lines of up to 80 characters. A longer line throws
			// IllegalArgumentException instead of being cut.
			Preconditions.checkArgument(line.length() < 80 + 1, "Length of rule must be maximum 80 characters and it is %s. Translated rule is: %s", line.length(), line);
			b.append(line).append("\n");
		}
		return b.toString();
	}

	/**
	 * Serializes the rules to a list of strings where each string contains the logical XAT rules.
	 */
	public static List<String> toHostRules(MDataContainer mDataDefinition, List<IVerifyRule> rules) throws InvalidDataPathException {

		// The same sample container is used later for findPosition. The item objects found here
		// are therefore the ones whose byte positions are looked up, and the maps key on those
		// objects.
		IDataContainer container = DataFactory.createSample(mDataDefinition);
		Map<String, IDataItem> nameToDataMap = new HashMap<String, IDataItem>();
		Map<IDataItem, String> dataToNameMap = new HashMap<IDataItem, String>();
		Map<IFieldRule, IDataItem> ruleToDataMap = new HashMap<IFieldRule, IDataItem>();

		// Create named MData and map them to the rules
		for(IVerifyRule vrule : rules) {

			for(IFieldRule rule : vrule.getSelectionRules()) {
				List<IDataItem> items = DataPathNavigator.navigate(container, DataPath.create(rule.getDataPath()));
				Preconditions.checkArgument(items.size() == 1, "A selection rule must point to exactly one data item. The path: %s points to %s", rule.getDataPath(), items.size());
				for(IDataItem item : items) {
					Preconditions.checkArgument(item.getMData().isPresent(), "Data item does not have a MData assigned, data path: %s", rule.getDataPath());
					Preconditions.checkArgument(item.getMData().get().getType().getType() != MDataType.Type.Structure, "A selection rule must point to a field. The path:%s points to a structure", rule.getDataPath());
					ruleToDataMap.put(rule, item);
					// The name counter is the number of distinct items seen so far, so the first
					// field is A0 and the second A1. A field referenced by several rules keeps the
					// name it got first.
					if(!dataToNameMap.containsKey(item)) {
						String name = "A" + dataToNameMap.size();
						nameToDataMap.put(name, item);
						dataToNameMap.put(item, name);
					}
				}
			}

			// Verify rules share the naming with selection rules, so a field used by both gets a
			// single define line.
			for(IFieldRule rule : vrule.getVerifyRules()) {
				List<IDataItem> items = DataPathNavigator.navigate(container, DataPath.create(rule.getDataPath()));
				Preconditions.checkArgument(items.size() == 1, "A verify rule must point to exactly one data item. The path: %s points to %s", rule.getDataPath(), items.size());
				for(IDataItem item : items) {
					Preconditions.checkArgument(item.getMData().isPresent(), "Data item does not have a MData assigned, data path: %s", rule.getDataPath());
					Preconditions.checkArgument(item.getMData().get().getType().getType() != MDataType.Type.Structure, "A verify rule must point to a field. The path:%s points to a structure", rule.getDataPath());
					ruleToDataMap.put(rule, item);
					if(!dataToNameMap.containsKey(item)) {
						String name = "A" + dataToNameMap.size();
						nameToDataMap.put(name, item);
						dataToNameMap.put(item, name);
					}
				}
			}
		}

		// serialize rules
		List<String> lines = new ArrayList<String>();
		lines.add("delchr=,");
		lines.add("cmpcase=a");
		lines.add("stopcnt=" + 10);
		lines.add("");
		List<String> dataItemNames = new ArrayList<String>();
		dataItemNames.addAll(nameToDataMap.keySet());
		// The sort is lexicographic. With more than ten fields, A10 is defined before A2, so
		// define order can differ from first-use order.
		Collections.sort(dataItemNames);
		for(String name : dataItemNames) {
			IDataItem item = nameToDataMap.get(name);
			DataPathNavigator.Position pos = DataPathNavigator.findPosition(container, item);
			// startInBytes is zero-based and the define line is one-based. For example, a
			// character field at byte 0 with length 5 named A0 becomes "define=1,5,c,A0".
			lines.add(StringUtils.join("define=", pos.getStartInBytes() + 1, ",", pos.getByteLength(), ",", getType(item.getMData().get()), ",", name));
		}

		lines.add("");

		for(IVerifyRule rule : rules) {

			for(IFieldRule selectionRule : rule.getSelectionRules()) {
				// This lookup works because the first pass stored an item for every selection and
				// verify rule of the same list.
				IDataItem item = ruleToDataMap.get(selectionRule);
				String name = dataToNameMap.get(item); 
				lines.add(createSelectionRule(selectionRule, item, name));
			}

			for(IFieldRule verifyRule : rule.getVerifyRules()) {
				IDataItem item = ruleToDataMap.get(verifyRule);
				String name = dataToNameMap.get(item);
				lines.add(createVerifyRule(verifyRule, item, name));
			}

			lines.add("");
		}
		return lines;
	}

	private static String createVerifyRule(IFieldRule rule, IDataItem item, String defineName) {
		// The operator's enum name is lowercased, so GT is written as "gt".
		return StringUtils.join(new String[] {"verify=", defineName, " ", rule.getOperator().name().toLowerCase(), " ", createValue(rule, item.getMData().get())});
	}

	private static String createSelectionRule(IFieldRule rule, IDataItem item, String defineName) {
		return StringUtils.join(new String[] {"select=", defineName, " ", rule.getOperator().name().toLowerCase(), " ", createValue(rule, item.getMData().get())});
	}

	private static String createValue(IFieldRule rule, MData mData) {
		// Ordering operators only require a numeric field. They then drop through to the
		// single-value formatting at the end.
		switch(rule.getOperator()) {
		case GT:
		case LT:
		case GTE:
		case LTE:
			Preconditions.checkArgument(mData.getType() instanceof MNumericDataType, "When using the GT, LT, GTE, LTE operators, the field must be numeric");
			break;
		case BETWEEN:
			// StringUtils.split drops empty tokens. For example, "10,,20" still yields two values,
			// and on a numeric field it becomes "10 and 20".
			String values[] = StringUtils.split(rule.getValue(), ",");
			Preconditions.checkArgument(mData.getType() instanceof MNumericDataType, "When using the BETWEEN operator, the field must be numeric, data path: %s", rule.getDataPath());
			Preconditions.checkArgument(values.length == 2, "When using the BEWTEEN operator, the rule value must contain two values separated by a ','. Current value is %s", rule.getValue());
			return StringUtils.join(createValuesString(rule, values, mData), " and ");
		case IN:
			// IN needs at least two values but does not require a numeric field. For example,
			// "X,Y" on a character field becomes "X" and "Y" in quotes, joined by a comma.
			values = StringUtils.split(rule.getValue(), ",");
			Preconditions.checkArgument(values.length > 1, "When using the IN operator, the rule value must contain at least two values separated by a ','. Current value is %s", rule.getValue());
			return StringUtils.join(createValuesString(rule, values, mData), ",");
		default:
			break;
		}
		// All other operators use the whole rule value as one literal.
		return createValueString(rule.getValue(), mData);
	}
	
	private static String[] createValuesString(IFieldRule rule, String values[], MData mData) {
		String newValues[] = new String[values.length];
		for(int i = 0; i < newValues.length; i++) {
			String value = createValueString(values[i], mData);
			newValues[i] = value;
		}
		return newValues;
	}

	private static String createValueString(String value, MData mData) {
		// The value is wrapped in a data item and checked against the field definition before
		// formatting. A non-conforming value throws IllegalArgumentException carrying the
		// verifier's message.
		Optional<MDataVerifier.Problem> problem = MDataVerifier.checkConform(mData, DataFactory.create(mData.getName(), value));
		if(problem.isPresent()) {
			throw new IllegalArgumentException(problem.get().getMessage());
		}
		// Numeric types are written bare. Every other type is enclosed in double quotes.
		if(mData.getType() instanceof MNumericDataType) {
			return value;
		} else {
			return StringUtils.join(new String[] {"\"", value, "\""});
		}
	}

	/**
	 * Maps the field's data type to the host type code. Signed numeric display yields "ns" and
	 * unsigned yields "n"; structures and any unlisted type throw IllegalArgumentException.
	 */
	private static Object getType(MData mData) {
		switch(mData.getType().getType()) {
		case Character:
			return "c";
		case NumericBinary:
			return "b";
		case NumericPacked:
			return "p";
		case NumericDisplay:
			MNumericDisplayDataType type = (MNumericDisplayDataType) mData.getType();
			return type.isSigned() ? "ns" : "n";
		case NumericEdited:
			return "ne";
		case Structure:
		default:
			throw new IllegalArgumentException("Data type not supported for VerifyRule: " + mData.getType().getType());
		}
	}

}
