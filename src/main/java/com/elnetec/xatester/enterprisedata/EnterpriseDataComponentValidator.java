/*
 * Checks a component before it runs and returns one ValidationError, at the component's line, for
 * each of repository, specification, specification type and engine compatibility type that is null
 * or empty. The list is empty when all four are set.
 */
package com.elnetec.xatester.enterprisedata;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseDataComponentValidator implements
		IXaComponentValidator<EnterpriseDataComponent> {

	/* (non-Javadoc)
	 * @see com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator#validate(com.elnetec.xatester.xaunit.ast.IXaComponent, com.elnetec.xatester.xaunit.IXaUnit)
	 */
	@Override
	public List<ValidationError> validate(EnterpriseDataComponent component,
			IXaUnit xaUnit) {
		// The four checks run independently, so every missing value is reported together instead
		// of stopping at the first one.
		List<ValidationError> errors = new ArrayList<ValidationError>();
		// This is the only check on repository; interprete does not reject an empty repository.
		if(Strings.isNullOrEmpty(component.getRepository())){
			errors.add(new ValidationError("Repository must be defined for Enterprise Data", component, component.getLineNumber()));
		}
		if(Strings.isNullOrEmpty(component.getSpecification())){
			errors.add(new ValidationError("Specification must be defined for Enterprise Data", component, component.getLineNumber()));
		}
		if(Strings.isNullOrEmpty(component.getSpecificationType())){
			errors.add(new ValidationError("SpecificationType must be defined for Enterprise Data", component, component.getLineNumber()));
		}
		if(Strings.isNullOrEmpty(component.getEngineCompatibilityType())){
			errors.add(new ValidationError("EngineCompatibilityType must be defined for Enterprise Data", component, component.getLineNumber()));
		}
		return errors;
	}

}
