/*
 * Accepts every remote file element: validate ignores both the element and the unit and always
 * returns an empty list, so no error is ever reported.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.RemoteFileComponent;

import java.util.Collections;
import java.util.List;

public class RemoteFileComponentValidator implements IXaComponentValidator<RemoteFileComponent> {

	@Override
	public List<ValidationError> validate(RemoteFileComponent t, IXaUnit parseResult) {
		return Collections.emptyList();
	}
}
