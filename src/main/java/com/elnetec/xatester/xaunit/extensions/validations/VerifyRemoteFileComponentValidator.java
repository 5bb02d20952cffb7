/*
 * Checks a verify-remote-file component statically against the Structure it names in the scenario.
 * Nothing is checked when no Structure name is given, and an unknown name yields a single error.
 * Once the Structure resolves, the actual dataset path is required and the mode decides the rest:
 * COMPARE needs an expected dataset path and exclusion paths that resolve and do not overlap; any
 * other mode needs verification rules that VerifyRuleToHostSerializer can convert.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.IVerifyRule;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataPathNavigator;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.extensions.VerifyRemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.VerifyRemoteFileComponent.Mode;
import com.elnetec.xatester.xaunit.platforms.strategies.VerifyRuleToHostSerializer;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VerifyRemoteFileComponentValidator implements IXaComponentValidator<VerifyRemoteFileComponent> {

	public List<ValidationError> validate(VerifyRemoteFileComponent component, IXaUnit unit) {
		List<ValidationError> errors = new ArrayList<>();
		VerifyRemoteFileComponent verify = component;
		if (!Strings.isNullOrEmpty(verify.getmDataDefinitionName())) {
			Optional<MDataContainer> mDataDefinition = XaUnitUtil.getMDataDefinition(verify.getmDataDefinitionName(),
					unit);
			if (!mDataDefinition.isPresent()) {
				errors.add(new ValidationError(
						"The Structure with name: " + verify.getmDataDefinitionName() + " does not exist in the test scenario",
						verify, verify.getLineNumber()));
			} else {
				if (Strings.isNullOrEmpty(verify.getActualPath())) {
					errors.add(new ValidationError("Actual Dataset must be set", verify, verify.getLineNumber()));
				}
				if (verify.getMode() == Mode.COMPARE) {
					if (Strings.isNullOrEmpty(verify.getExpectedPath())) {
						errors.add(new ValidationError("Expected Dataset must be set", verify, verify.getLineNumber()));
					}
					// Items reached by all exclusion paths are pooled in a set, so an item named
					// by two paths counts once.
					Set<MData> items = new HashSet<MData>();
					for (String path : verify.getExcludedDataItems()) {
						MDataPathNavigator navigator = MDataPathNavigator.createWithMDataPath(mDataDefinition.get(), DataPath.create(path));
						try {
							items.addAll(navigator.navigate());
						} catch (InvalidDataPathException e) {
							errors.add(new ValidationError("The path: " + path + " is invalid for pointing out metadata item in the Structure", verify, verify.getLineNumber()));
						}
					}
					// Flags a data item excluded together with its direct parent, for example a
					// group and one of its fields. One error is added per such child, so several
					// overlapping children give several identical errors.
					for(MData mData: items ) {
						if(items.contains(mData.getParent())) {
							errors.add(new ValidationError("A data item and its parent cannot both be chosen to be excluded in the data comparison. Either choose the parent structure or choose specific elements", verify, verify.getLineNumber()));
						}
					}
				} else {
					// An empty list yields only the first error; otherwise an error is added only
					// when no verification carries any rule.
					if (verify.getVerifications().isEmpty()) {
						errors.add(new ValidationError("At least one Verification must be defined", verify, verify.getLineNumber()));
					} else if (!isVerifyRule(verify.getVerifications())) {
						errors.add(new ValidationError("Each Verification must have at least one Verify selected records Rule", verify, verify.getLineNumber()));
					}
					// Serialization runs even after the errors above, only to surface its
					// exception message as an error; the resulting string is discarded.
					try {
						VerifyRuleToHostSerializer.toHostRulesAsString(mDataDefinition.get(), verify.getVerifications());
					} catch (Exception e) {
						errors.add(new ValidationError(e.getMessage(), verify, verify.getLineNumber()));
					}
				}
			}
		}
		return errors;
	}

	/**
	 * Returns true if at least one verification has a non-empty rule list, and false for an empty
	 * list or when none do.
	 */
	private boolean isVerifyRule(List<IVerifyRule> verifications) {
		boolean containsRule = false;
		for (IVerifyRule verify : verifications) {
			if ((!verify.getVerifyRules().isEmpty())) {
				 containsRule = true;
			}
		}
		return containsRule;
	}

}
