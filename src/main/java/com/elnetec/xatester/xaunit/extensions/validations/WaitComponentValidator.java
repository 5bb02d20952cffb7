/*
 * Accepts every wait component, reporting no static validation errors for it.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.WaitComponent;

import java.util.Collections;
import java.util.List;

public class WaitComponentValidator implements IXaComponentValidator<WaitComponent> {

	public List<ValidationError> validate(WaitComponent component, IXaUnit unit) {
		// Collections.emptyList is immutable, so adding to the returned list throws
		// UnsupportedOperationException.
		return Collections.emptyList();
	}

}
