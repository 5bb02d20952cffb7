/*
 * Accepts every spool file component, reporting no static validation errors for it.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.SpoolFileComponent;

import java.util.Collections;
import java.util.List;

public class SpoolFileComponentValidator implements IXaComponentValidator<SpoolFileComponent> {

	public List<ValidationError> validate(SpoolFileComponent component, IXaUnit unit) {
		// Collections.emptyList is immutable, so adding to the returned list throws
		// UnsupportedOperationException.
		return Collections.emptyList();
	}

}
