/*
 * Requires a REST service element to carry a non-empty endpoint URI. Only that one rule is
 * checked: it gives one error when the URI is null or empty, and an empty list otherwise.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.RestServiceComponent;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class RestServiceComponentValidator implements IXaComponentValidator<RestServiceComponent> {

	@Override
	public List<ValidationError> validate(RestServiceComponent t, IXaUnit parseResult) {
		List<ValidationError> errors = new ArrayList<>();
		if (Strings.isNullOrEmpty(t.getEndpointUri())) {
			errors.add(new ValidationError("Endpoint URI must be defined", t, t.getLineNumber()));
		}
		return errors;
	}
}
