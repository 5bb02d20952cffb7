/*
 * Checks a component element against the component metadata declared in the unit. validate
 * delegates to validateComponent, which looks up the metadata by component name, ignoring case.
 * When metadata is found and the element carries a data container, validateComponent verifies that
 * container against the metadata's container with MDataVerifier. A missing-metadata error and a
 * data error exclude each other, so the returned list holds zero or one entries.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.data.MDataVerifier.Problem;
import com.elnetec.xatester.xaunit.extensions.COMPONENTComponent;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

public class ComponentComponentValidator implements IXaComponentValidator<COMPONENTComponent> {

	@Override
	public List<ValidationError> validate(COMPONENTComponent t, IXaUnit xaunit) {
		List<ValidationError> validationErrors = new ArrayList<>();
		// Adds the helper's errors to a new list created here for the caller.
		validationErrors.addAll(validateComponent(t, xaunit));
		return validationErrors;
	}

	private static List<ValidationError> validateComponent(IXaComponent xacomponent, IXaUnit xaUnit) {
		// The cast requires each element passed in to also implement IComponent; any other element
		// raises a ClassCastException.
		IComponent component = (IComponent) xacomponent;
		List<ValidationError> validationErrors = new ArrayList<>();
		MComponentData mComponentData = null;
		// The loop does not stop at the first match, so if two metadata entries differ only in
		// letter case, the later one is used.
		for (MComponentData mcData : xaUnit.getMetaComponentData()) {
			if (mcData.getName().equalsIgnoreCase(component.getComponentName())) {
				mComponentData = mcData;
			}
		}
		if (mComponentData == null) {
			validationErrors
					.add(new ValidationError("No Component metadata exists for the component name:"
							+ component.getComponentName(), xacomponent, xacomponent.getLineNumber()));
		} else {
			if (component.getDataContainer().isPresent()) {
				// checkConform yields at most one Problem. That Problem's own line number and data
				// are attached to the error in place of the element's line, so the report points
				// at the offending input.
				Optional<Problem> problem = MDataVerifier.checkConform(mComponentData.getMDataContainer().get(),
						component.getDataContainer().get());
				if (problem.isPresent()) {
					validationErrors
							.add(new ValidationError("Component name:" + component.getComponentName()
									+ " contains invalid input data. " + problem.get().getMessage(), xacomponent,
									problem.get().getLineNumber(), problem.get().getData()));
				}

			}
		}
		return validationErrors;
	}
}
