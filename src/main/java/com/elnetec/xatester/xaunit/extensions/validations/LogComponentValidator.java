/*
 * Accepts every log element: validate ignores both the element and the unit and always returns an
 * empty list, so logs never produce a validation error.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.LogComponent;

import java.util.Collections;
import java.util.List;

public class LogComponentValidator implements IXaComponentValidator<LogComponent> {

	@Override
	public List<ValidationError> validate(LogComponent t, IXaUnit parseResult) {
		return Collections.emptyList();
	}

}
