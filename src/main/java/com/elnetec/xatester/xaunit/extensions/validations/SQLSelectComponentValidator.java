/*
 * Accepts every SQL select element: validate ignores both the element and the unit and always
 * returns an empty list, so no error is ever reported.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.SQLSelectComponent;

import java.util.Collections;
import java.util.List;

public class SQLSelectComponentValidator implements IXaComponentValidator<SQLSelectComponent> {

	@Override
	public List<ValidationError> validate(SQLSelectComponent t, IXaUnit parseResult) {
		return Collections.emptyList();
	}

}
