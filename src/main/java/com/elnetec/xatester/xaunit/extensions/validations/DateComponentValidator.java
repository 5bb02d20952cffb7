/*
 * Accepts every date element: validate ignores both the element and the unit and always returns an
 * empty list, so a date element never produces a validation error.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.DateComponent;

import java.util.Collections;
import java.util.List;

public class DateComponentValidator implements IXaComponentValidator<DateComponent> {

	@Override
	public List<ValidationError> validate(DateComponent t, IXaUnit parseResult) {
		return Collections.emptyList();
	}

}
