/*
 * Requires a read-remote-file element to name a structure, and that name to resolve to a data
 * definition in the unit via XaUnitUtil. The two failures exclude each other, so at most one error
 * is returned.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.extensions.ReadRemoteFileComponent;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class ReadRemoteFileComponentValidator implements IXaComponentValidator<ReadRemoteFileComponent> {

	@Override
	public List<ValidationError> validate(ReadRemoteFileComponent t, IXaUnit xaUnit) {
		List<ValidationError> validationErrors = new ArrayList<>();
		if (Strings.isNullOrEmpty(t.getmDataDefinitionName())) {
			validationErrors.add(new ValidationError("ReadRemoteFile must refer to a Structure", t, t.getLineNumber()));
		} else {
			Optional<MDataContainer> mDataDefinition = XaUnitUtil.getMDataDefinition(t.getmDataDefinitionName(), xaUnit);
			// Within this branch the name is already known to be non-empty, so the outcome depends
			// only on whether the lookup found a definition.
			if (!Strings.isNullOrEmpty(t.getmDataDefinitionName()) && !mDataDefinition.isPresent()) {
				validationErrors.add(new ValidationError(
						"ReadRemoteFile references a Structure that is not defined at the test scenario. Name:"
								+ t.getmDataDefinitionName(),
						t, t.getLineNumber()));
			}
		}
		return validationErrors;
	}
}
