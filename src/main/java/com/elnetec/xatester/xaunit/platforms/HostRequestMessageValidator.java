package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.google.common.base.Preconditions;

public class HostRequestMessageValidator {

	/**
	 * Serializes first so that validateRequestLength checks the serialized form.
	 */
	public static void validate(HostRequestMessage message, IExecutionContext context) {
		// Force serialization of the object prior to validating
		message.serialize();
		validateRequestLength(message, context);
	}
	
	/**
	 * Checks the serialized request length against the environment's max request length; a max of 0 disables the check.
	 * @param request
	 * @param context
	 */
	public static void validateRequestLength(HostRequestMessage request, IExecutionContext context) {
		if (context.getEnvironment().getMaxRequestLength() == 0) {
			return;
		}  else {
			// If there is a configured MaxRequestLength, check the request lenght against it.  The request length must be less than that defined in limit. 
			Preconditions.checkArgument(request.serialize().length() < context.getEnvironment().getMaxRequestLength(), "Request too long. Actual request length for the zOS agent is %s while the max request length is %s. The MAXREQUEST parameter at the zOS agent must be increased to handle larger requests", request.serialize().length(), context.getEnvironment().getMaxRequestLength());
		}
	}	

}
