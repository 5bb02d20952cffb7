/*
 * Accepts every expression element: validate ignores both the element and the unit and always
 * returns an empty list, so expressions never produce a validation error.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.ExpressionComponent;

import java.util.Collections;
import java.util.List;

public class ExpressionComponentValidator implements IXaComponentValidator<ExpressionComponent> {

	@Override
	public List<ValidationError> validate(ExpressionComponent t, IXaUnit parseResult) {
		return Collections.emptyList();
	}

}
