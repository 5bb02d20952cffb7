/*
 * Accepts every scope element: validate ignores both the element and the unit and always returns
 * an empty list, so scopes never produce an error.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.ScopeComponent;

import java.util.Collections;
import java.util.List;

public class ScopeComponentValidator implements IXaComponentValidator<ScopeComponent> {

    @Override
    public List<ValidationError> validate(ScopeComponent t, IXaUnit xaunit) {
		return Collections.emptyList();
	}

}
