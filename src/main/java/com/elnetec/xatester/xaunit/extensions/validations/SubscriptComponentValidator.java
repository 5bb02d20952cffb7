/*
 * Checks that a subscript component points to a file that can be found, parsed and walked, and
 * turns each failure into one validation error. The subscript path is resolved, the file is parsed
 * into its own unit with XaUnitParser, and that unit's AST is visited with a subscript-aware
 * visitor. The visit's result is discarded, so only the exceptions matter.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ReferencableWIthSubscriptsVisitor;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.SubscriptComponent;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.google.common.base.Optional;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.jdom2.JDOMException;

public class SubscriptComponentValidator implements IXaComponentValidator<SubscriptComponent> {

	public List<ValidationError> validate(SubscriptComponent subscript, IXaUnit unit) {
		List<ValidationError> errors = new ArrayList<>();
		// Without both a subscript path and a scenario path nothing can be resolved, so the check
		// is skipped and an empty list returned.
		if (subscript.getFilePath().isPresent() && unit.getFilePath().isPresent()) {
			IPath subscriptFilePath = subscript.getFilePath().get();
			try {
				// relative subscript paths are resolved against the scenario's folder
				if (!subscriptFilePath.isAbsolute()) {
					// For example, scenario /t/main.xml with subscript sub/s.xml: removing the
					// last segment gives /t, and appending gives /t/sub/s.xml.
					subscriptFilePath = unit.getFilePath().get().removeLastSegments(1).append(subscriptFilePath);
				}
				IXaUnit subscriptUnit = XaUnitParser.parse(new FileInputStream(subscriptFilePath.toFile()),
						Optional.of(subscriptFilePath));
				ReferencableWIthSubscriptsVisitor visitor = new ReferencableWIthSubscriptsVisitor(
						Optional.of(subscriptFilePath), Optional.absent());
				subscriptUnit.getAST().visit(visitor);
			} catch (IOException e) {
				errors.add(new ValidationError("Subscript cannot be found. " + e.getMessage(), subscript,
						subscript.getLineNumber()));
			} catch (JDOMException e) {
				// XML syntax failures and XaUnit parse failures share a message; at most one error
				// is added per call, since the first exception ends the try block.
				errors.add(new ValidationError("Subscript cannot be parsed. " + e.getMessage(), subscript,
						subscript.getLineNumber()));
			} catch (ParseException e) {
				errors.add(new ValidationError("Subscript cannot be parsed. " + e.getMessage(), subscript,
						subscript.getLineNumber()));
			}
		}
		return errors;
	}

}
