/*
 * Requires an if element to carry a non-empty expression. A null or empty expression yields
 * exactly one error; otherwise the list is empty. The unit argument is not used.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.IfComponent;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class IfComponentValidator implements IXaComponentValidator<IfComponent> {

	@Override
	public List<ValidationError> validate(IfComponent t, IXaUnit parseResult) {
		List<ValidationError> errors = new ArrayList<>();
		if (Strings.isNullOrEmpty(t.getExpression())) {
			errors.add(new ValidationError("If expression must be defined", t, t.getLineNumber()));
		}
		return errors;
	}
}
