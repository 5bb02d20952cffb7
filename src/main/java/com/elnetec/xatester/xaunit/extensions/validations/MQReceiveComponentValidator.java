/*
 * Checks an MQ receive element against three rules. The queue must be named, and the timeout must
 * be positive. A data definition name, if given, must resolve through XaUnitUtil in the unit. Each
 * failing rule adds its own error, so up to three can be returned.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.MQReceiveComponent;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class MQReceiveComponentValidator implements IXaComponentValidator<MQReceiveComponent> {

	@Override
	public List<ValidationError> validate(MQReceiveComponent mqSend, IXaUnit xaUnit) {
		List<ValidationError> errors = new ArrayList<>();
		if (Strings.isNullOrEmpty(mqSend.getQueue())) {
			errors.add(new ValidationError("Queue must be specified for MQReceive", mqSend, mqSend.getLineNumber()));
		}
		// Both zero and negative timeouts are rejected; for example, 0 and -5 each add this error,
		// while 1 passes.
		if (mqSend.getTimeout()<=0) {
			errors.add(
					new ValidationError("Timeout value must be larger than 0 - else we might wait forever", mqSend, mqSend.getLineNumber()));
		}
		// An empty definition name is allowed; only a name that is given but does not resolve is
		// an error.
		if (!Strings.isNullOrEmpty(mqSend.getmDataDefinitionName())) {
			if (!XaUnitUtil.getMDataDefinition(mqSend.getmDataDefinitionName(), xaUnit).isPresent()) {
				errors.add(new ValidationError(
						"MQReceive references an MDataDefinition that is not defined at the test scenario. Name:"
								+ mqSend.getmDataDefinitionName(),
						mqSend, mqSend.getLineNumber()));
			}
		}
		return errors;
	}
}
