/*
 * Checks that a data reference element names an ID defined earlier in the unit. A
 * ReferencableWIthSubscriptsVisitor, built with the unit's path and the element itself, walks the
 * unit's AST. The referenced ID is then looked up among the IDs the visitor collected. A null or
 * empty ID and an unknown ID each give one error, and they exclude each other.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ReferencableWIthSubscriptsVisitor;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.DataReferenceComponent;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class DataReferenceComponentValidator implements IXaComponentValidator<DataReferenceComponent> {

	@Override
	public List<ValidationError> validate(DataReferenceComponent t, IXaUnit xaUnit) {
		ReferencableWIthSubscriptsVisitor referencable = new ReferencableWIthSubscriptsVisitor(xaUnit.getFilePath(),
				Optional.of(t));
		// The walk fills the visitor before getIds is queried below.
		xaUnit.getAST().accept(referencable);
		List<ValidationError> validationErrors = new ArrayList<>();
		if(Strings.isNullOrEmpty(t.getReferencedId())){
			validationErrors
			.add(new ValidationError("The refererenced ID is not defined for the DataReference", t,t.getLineNumber()));
		}
		else if (!referencable.getIds().contains(t.getReferencedId())) {
			validationErrors
					.add(new ValidationError("The refererenced ID:" + t.getReferencedId()+ " does not exist prior to the DataReference element", t,t.getLineNumber()));
		}
		return validationErrors;
	}
}
