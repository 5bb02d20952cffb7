/*
 * Validation for Unittest components that accepts every component and reports no errors.
 */
package com.elnetec.xatester.unittest.extensions.validations;

import com.elnetec.xatester.unittest.extensions.UnittestComponent;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;

import java.util.Collections;
import java.util.List;

/**
 * Validates {@link UnittestComponent}
 */
public class UnittestComponentValidator implements IXaComponentValidator<UnittestComponent> {

	@Override
	public List<XaUnitStaticValidator.ValidationError> validate(UnittestComponent component, IXaUnit xaUnit) {
		// The returned list is immutable, so callers cannot add errors to it.
		return Collections.emptyList();
	}

}
