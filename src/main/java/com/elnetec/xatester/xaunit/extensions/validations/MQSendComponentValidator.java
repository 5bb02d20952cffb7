/*
 * Checks an MQ send element. The queue must be named, and a data definition name, if given, must
 * resolve through XaUnitUtil against the unit. Each failing rule adds one error, so zero to two
 * are returned.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.MQSendComponent;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class MQSendComponentValidator implements IXaComponentValidator<MQSendComponent> {

	@Override
	public List<ValidationError> validate(MQSendComponent mqSend, IXaUnit xaUnit) {
		List<ValidationError> errors = new ArrayList<>();
		if (Strings.isNullOrEmpty(mqSend.getQueue())) {
			errors.add(new ValidationError("Queue must be specified for MQSend", mqSend, mqSend.getLineNumber()));
		}
		// With no name, no lookup runs; a given name that resolves to nothing is reported.
		if (!Strings.isNullOrEmpty(mqSend.getmDataDefinitionName())) {
			if (!XaUnitUtil.getMDataDefinition(mqSend.getmDataDefinitionName(), xaUnit).isPresent()) {
				errors.add(new ValidationError(
						"MQSend references an MDataDefinition that is not defined at the test scenario. Name:"
								+ mqSend.getmDataDefinitionName(),
						mqSend, mqSend.getLineNumber()));
			}
		}
		return errors;
	}
}
