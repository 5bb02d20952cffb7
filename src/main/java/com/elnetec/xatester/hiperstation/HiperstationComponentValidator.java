/*
 * Static validator for Hiperstation components that accepts every component: validate ignores both
 * arguments and always returns an empty, immutable error list.
 */
package com.elnetec.xatester.hiperstation;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;

import java.util.Collections;
import java.util.List;

public class HiperstationComponentValidator implements IXaComponentValidator<HiperstationComponent> {

	@Override
	public List<XaUnitStaticValidator.ValidationError> validate(final HiperstationComponent data, final IXaUnit iunit) {
		return Collections.emptyList();		
	}
}
