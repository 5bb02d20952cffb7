/*
 * Checks a File-AID compare element against two independent rules, each adding one error. The JCL
 * text must be non-empty, and at least one of the changed, deleted or inserted record checks must
 * be switched on.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.FileAIDCompareComponent;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class FileAIDCompareComponentValidator implements IXaComponentValidator<FileAIDCompareComponent> {

	@Override
	public List<ValidationError> validate(FileAIDCompareComponent fileaid, IXaUnit xaunit) {
		List<ValidationError> errors = new ArrayList<>();
		if (Strings.isNullOrEmpty(fileaid.getJcl())) {
			errors.add(new ValidationError("File-AID compare JCL must be present", fileaid, fileaid.getLineNumber()));
		}
		// Fails only when all three flags are false; any single enabled flag satisfies the rule.
		if(!fileaid.isCheckChanged() && !fileaid.isCheckDeleted() && !fileaid.isCheckInserted()){
			errors.add(new ValidationError("There must be at least record assertion type selected", fileaid, fileaid.getLineNumber()));			
		}
		return errors;
	}
}
