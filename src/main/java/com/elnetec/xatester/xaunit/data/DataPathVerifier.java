package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ReferencableWIthSubscriptsVisitor;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.extensiondata.ExecutionContextDataRegistry;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.DoubleValidator;

/**
 * This class verifies a given variable value specified in the xaUnit test against the test scenario
 * 
 */
public class DataPathVerifier {
	/**
	 * Ids that always resolve at run time, so they are not reported as unknown.
	 */
	private static List<String> FIXED_VARIABLES = Lists.newArrayList("userId", 
			"environmentType", "environmentId", "jobid", "jobname", "returncode"); 
	/**
	 * Verifies a given string and returns any potential verification errors. Only simple Javascript data item
	 * references (starting with = and without operators) and variables are verified; other expressions are ignored.
	 * If there are no data items referenced int the content no error will be added to the errors.
	 * 
	 * @param content
	 *            Maybe a Javascript content
	 * @param xaUnit
	 *            The current test element
	 * @param item
	 *            The dataitem which is verified. Cannot be null.
	 * @param containingParent
	 *            The parent component. May be absent if the parent component does not define the start of a new
	 *            variable scope
	 * @return Found validation errors. The list cannot be null but can be empty.
	 */
	public static List<XaUnitStaticValidator.ValidationError> verify(String content, IXaUnit xaUnit, IDataItem item,
			Optional<IXaExecutable> containingParent) {

		List<XaUnitStaticValidator.ValidationError> errors;
		// "=" content is checked only when it is a bare reference, for example "=customer.name";
		// expressions and numbers such as "=12.5" are skipped.
		if (content.startsWith("=")) {
			// This set has no newline or tab, unlike isJavascriptSimpleReference.
			if (!StringUtils.containsAny(content, ' ', '+', '*', '/', '(', ')', '{', '}')) {
				String variable = content.substring(1);
				//We only validate if it is not a double value
				if (!DoubleValidator.getInstance().isValid(variable)) {
					//Convert Javascript style bracket references
					String cleaned = VariableSubstitution.replaceJSStyleBrackets(variable);
					errors = verifyVariable(cleaned, xaUnit, item, containingParent);
				} else {
					errors = Collections.emptyList();
				}
			} else {
				errors = Collections.emptyList();
			}
		} else {
			Optional<String> variable = VariableSubstitution.getVariable(content);
			if (variable.isPresent()) {
				errors = verifyVariable(variable.get(), xaUnit, item, containingParent);
			} else {
				errors = Collections.emptyList();
			}
		}

		return errors;
	}
	
	/**
	 * Determines whether the passed in expression is a simple Javascript reference.<br>
	 * Valid reference examples:<br>
	 * customer.name.name1<br>
	 *  
	 * @param expression
	 * @return true if the expression contains no spaces, operators, brackets, newlines or tabs
	 */
	public static boolean isJavascriptSimpleReference(String expression) {		
		return !StringUtils.containsAny(expression, ' ', '+', '*', '/', '(', ')', '{', '}', '\n', '\t');
	}

	private static List<XaUnitStaticValidator.ValidationError> verifyVariable(String variable, IXaUnit xaUnit, IDataItem item,
			Optional<IXaExecutable> containingParent) {
		List<XaUnitStaticValidator.ValidationError> errors = new ArrayList<XaUnitStaticValidator.ValidationError>();
		String id = VariableSubstitution.getId(variable);
		// Uses the item's own line if it has one, else the parent's, else -1.
		int lineNumber = item.getLineNumber()==-1 ? (containingParent.isPresent() ? containingParent.get().getLineNumber() : -1) : item.getLineNumber();
		ReferencableWIthSubscriptsVisitor referenceables = new ReferencableWIthSubscriptsVisitor(xaUnit.getFilePath(), Optional.absent());
		// Builds the id lookup from the whole test on every call.
		xaUnit.getAST().accept(referenceables);
		if (referenceables.getReferenceable(id).isPresent()) {
			IXaReferencable referenceable = referenceables.getReferenceable(id).get();
			// get() throws if the referenceable has no registered factory.
			IXaComponentFactory<IXaReferencable> factory = XaComponentRegistry.getInstance().getFactory(referenceable).get();
			Optional<IDataContainer> data = factory.getReferencableData(xaUnit, referenceable);
			if (data.isPresent()) {
				// The path after the id is turned into a DataPath: "cust.addr[1]" with id "cust"
				// becomes ".addr[1]" and then "/addr[1]".
				String subPath = VariableSubstitution.replaceJSStyleBrackets(StringUtils.substringAfter(variable, id));
				try {
					DataPath dataPath = DataPath.create(subPath.replace(".", "/"));
					List<IDataItem> foundItems = DataPathNavigator.navigate(data.get(), dataPath);
					if (!foundItems.isEmpty()) {
						for (IDataItem next : foundItems) {
							// Items with a value and replaceable items are both accepted as valid
							// targets.
							if (next.getValue().isPresent() || next instanceof ReplaceableDataItem) {
								continue; //This is ok
							}
							if (foundItems.size() == 1) {
								errors.add(new XaUnitStaticValidator.ValidationError("The variable path: " + variable
										+ " must point to one data item with a value. It currently points to a data structure or a data item without a value.", 
										containingParent.isPresent() ? containingParent.get() : null, lineNumber));
							} else {
								errors.add(new XaUnitStaticValidator.ValidationError("The variable path: "
										+ variable
										+ " points to several data items. It can only point to one data item with a value",
										containingParent.isPresent() ? containingParent.get() : null, lineNumber));
							}
							// Only the first offending item is reported.
							break;
						}
					} else {
						//There is no data items to calculate for. If it is dynamic we do not report an error
						if (!factory.isDynamicContent(dataPath)) {
							errors.add(new XaUnitStaticValidator.ValidationError("The variable path: " + variable
									+ " is invalid. There are no dataitems found", 
									containingParent.isPresent() ? containingParent.get() : null, lineNumber));
						}
					}
				} catch (InvalidDataPathException e) {
					errors.add(new XaUnitStaticValidator.ValidationError("The variable path: " + variable
							+ " is invalid. " + e.getMessage(), containingParent.isPresent() ? containingParent.get() : null, lineNumber));
				}
			} else {
				errors.add(new XaUnitStaticValidator.ValidationError("The variable path: " + variable
						+ " is invalid. There is no data to reference for the id:"+id, 
						containingParent.isPresent() ? containingParent.get() : null, lineNumber));
			}
		} else if (!FIXED_VARIABLES.contains(id) && !id.endsWith("Index")) {
			//Maybe it is an extension data, in which case no error is added.
			if (!ExecutionContextDataRegistry.getInstance().getExtension(id).isPresent()) {
				errors.add(new XaUnitStaticValidator.ValidationError("The variable path: " + variable + " is invalid. The id:"+id+" does not exist in the test scenario", 
						containingParent.isPresent() ? containingParent.get() : null, lineNumber));
			}
		}
		return errors;

	}

}
