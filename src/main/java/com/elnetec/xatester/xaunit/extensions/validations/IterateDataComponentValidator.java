/*
 * Checks that an iterate-data element refers to an ID defined earlier in the unit. A
 * ReferencableWIthSubscriptsVisitor, built with the element, walks the unit's AST. The referenced
 * ID is then looked up among the collected IDs. A null or empty ID and an unknown ID each give a
 * single error, and they exclude each other.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ReferencableWIthSubscriptsVisitor;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.IterateDataComponent;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class IterateDataComponentValidator implements IXaComponentValidator<IterateDataComponent> {

	@Override
	public List<ValidationError> validate(IterateDataComponent t, IXaUnit xaUnit) {
		List<ValidationError> validationErrors = new ArrayList<>();
		ReferencableWIthSubscriptsVisitor referencable = new ReferencableWIthSubscriptsVisitor(xaUnit.getFilePath(),
				Optional.of(t));
		// The AST walk runs even when the ID is empty, though its result is then not consulted.
		xaUnit.getAST().accept(referencable);
		if(Strings.isNullOrEmpty(t.getReferencedId())){
			validationErrors
			.add(new ValidationError("The refererenced ID is not defined for the DataReference", t,t.getLineNumber()));
		}
		else if (!referencable.getIds().contains(t.getReferencedId())) {
			validationErrors
					.add(new ValidationError("The refererenced ID:" + t.getReferencedId()+ " does not exist prior to the IterateData element", t,t.getLineNumber()));
		}
		return validationErrors;
	}
}
