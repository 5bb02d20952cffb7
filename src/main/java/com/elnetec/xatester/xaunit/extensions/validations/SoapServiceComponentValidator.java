/*
 * Checks a SOAP service component statically, reporting one error for each of endpoint URI,
 * operation name and namespace URI that is null or empty.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.SoapServiceComponent;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class SoapServiceComponentValidator implements IXaComponentValidator<SoapServiceComponent> {

	public List<ValidationError> validate(SoapServiceComponent component, IXaUnit unit) {
		List<ValidationError> errors = new ArrayList<>();
		// The three checks are independent: a component missing all three yields three errors,
		// each at the component's line, and a complete one yields an empty list.
		if (Strings.isNullOrEmpty(component.getEndpointUri())) {
			errors.add(new ValidationError("Endpoint URI must be defined", component, component.getLineNumber()));
		}
		if (Strings.isNullOrEmpty(component.getOperationName())) {
			errors.add(new ValidationError("Operation name must be defined", component, component.getLineNumber()));
		}
		if (Strings.isNullOrEmpty(component.getNamespaceUri())) {
			errors.add(new ValidationError("Namespace URI must be defined", component, component.getLineNumber()));
		}
		return errors;
	}

}
