/*
 * Checks a component's program exit code against its verify string, which is either an integer
 * literal compared exactly or an expression evaluated with the exit code bound to the parameter
 * "value". The single-argument overload uses the exit code stored on the component and reports a
 * failure as an optional VerificationResult without touching any context. The four-argument
 * overload uses the exit code from the response and logs each step. It records failures in the
 * execution cache through updatedWithError and throws ExecutionStoppedException for malformed or
 * failing expressions.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.IVerificationResult.VerifyType;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.platforms.IComponentResponse;
import com.elnetec.xatester.xaunit.util.Expression;
import com.google.common.base.Optional;

import java.util.List;

import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;

/**
 * The interpreter for the {@link COMPONENTComponent} component
 * 
 */
public class COMPONENTComponentInterpreter {


	/**
	 * Verify the program exit
	 *
	 * @param component the component
	 * @return a {@link VerificationResult}
	 */
	public static Optional<VerificationResult> verifyProgramExit(COMPONENTComponent component) {
		// No verify string means nothing to check, so the result is absent.
		if (component.getProgramExitVerify().isPresent()) {
			String programExitVerify = component.getProgramExitVerify().get();
			// A string that does not validate as an integer is treated as an expression.
			if (!IntegerValidator.getInstance().isValid(programExitVerify)) {
				String expression = programExitVerify;
				// The exit code is wrapped as a string data item and given metadata named "value",
				// so the expression can refer to it by that name.
				IDataItem item = DataFactory.create(Integer.toString(component.getProgramExit()));
				item.setMData(MDataFactory.create("value", MDataFactory.createTypeDisplay(10, 10, true, 0, 0)));
				try {
					List<IDataItem> res = Expression.createBuilder().setExpression(expression).addParameter("value", DataContainer.create(item)).build().execute();
					// Only a single result with a present value is judged. Any other result shape
					// produces no failure here and falls through to absent.
					if (res.size() == 1 && res.get(0).getValue().isPresent()) {
						String value = res.get(0).getValue().get();
						// The comparison ignores case, so "TRUE" passes, while "false" or "1"
						// fails.
						if (!"true".equalsIgnoreCase(value)) {
							String message = StringUtils.join("Program exit code ", component.getProgramExit(), " was NOT verified to be accepted by the expression: ", expression, ". The expression returned: ", value);
							return Optional.of(new VerificationResult(component, null, null, message, VerifyType.PROGRAMEXIT));
						}
					}
				}
				catch (ScriptException e) {
					// Script errors are returned as a failed result rather than thrown.
					return Optional.of(new VerificationResult(component, null, null, "Unable to execute verify expression for verifying the program exit code. " + e.getMessage(), VerifyType.PROGRAMEXIT));
				}

			}
			else {
				// Example: verify string "0" and exit code 4 produce "Program exit code 4 is not
				// equal the required exit code 0".
				if (Integer.parseInt(programExitVerify) != component.getProgramExit()) {
					String message = StringUtils.join("Program exit code ", component.getProgramExit(), " is not equal the required exit code ", programExitVerify);
					return Optional.of(new VerificationResult(component, null, null, message, VerifyType.PROGRAMEXIT));
				}
			}
		}
		return Optional.absent();
	}

	/**
	 * Interpret program exit for {@link COMPONENTComponent}
	 *
	 * @param comp the component
	 * @param response the response
	 * @param context the IExecutionContext
	 * @param logger the logger
	 * @throws ExecutionStoppedException
	 */
	public static void verifyProgramExit(COMPONENTComponent comp, IComponentResponse response, IExecutionContext context, ILogger logger) throws ExecutionStoppedException {
		Optional<String> programExitVerify = comp.getProgramExitVerify();
		if (programExitVerify.isPresent()) {
			logger.log("Component", Severity.INFO, "Verifying program exit code: ", response.getProgramExit(), " against verify expression: ", programExitVerify.get());

			// A matching literal is only logged. A mismatch is recorded and may halt execution,
			// but nothing is thrown.
			if (IntegerValidator.getInstance().isValid(programExitVerify.get())) {
				if (Integer.parseInt(programExitVerify.get()) == response.getProgramExit()) {
					logger.log("Component", Severity.INFO, "Program exit code ", response.getProgramExit(), " is equal the required exit code ", programExitVerify.get());
				}
				else {
					String message = StringUtils.join("Program exit code ", response.getProgramExit(), " is not equal the required exit code ", programExitVerify.get());
					updatedWithError(context, comp, response, message, logger);
				}
			}
			else {
				String expression = programExitVerify.get();
				// This is a plain substring test, so any expression text containing "value"
				// passes.
				if (!expression.contains("value")) {
					throw new ExecutionStoppedException("The component has a verify expression for the program exit but the expression does not contain the 'value' parameter. The value parameter contains at runtime the program exit code and must be part of the expression");
				}
				IDataItem item = DataFactory.create(Integer.toString(response.getProgramExit()));
				item.setMData(MDataFactory.create("value", MDataFactory.createTypeDisplay(10, 10, true, 0, 0)));
				try {
					List<IDataItem> res = Expression.createBuilder().setExpression(expression).addParameter("value", DataContainer.create(item)).build().execute();
					// Unlike the single-argument overload, an empty, multiple or valueless result
					// stops execution.
					if (res.size() != 1 || !res.get(0).getValue().isPresent()) {
						throw new ExecutionStoppedException("The verify expression for verifying the program exit code must return exactly one value");
					}
					String value = res.get(0).getValue().get();
					logger.log("Component", Severity.VERBOSE, "Result from verify expression: ", value);
					if ("true".equalsIgnoreCase(value)) {
						logger.log("Component", Severity.INFO, "Program exit code was verified to be accepted by the expression: ", expression);
					}
					else {
						String message = StringUtils.join("Program exit code ", response.getProgramExit(), " was NOT verified to be accepted by the expression: ", expression, ". The expression returned: ", value);
						updatedWithError(context, comp, response, message, logger);
					}
				}
				catch (ScriptException e) {
					// The script error is kept as the cause of the thrown exception.
					throw new ExecutionStoppedException("Unable to execute verify expression for verifying the program exit code. " + e.getMessage(), e);
				}

			}
		}
	}

	/**
	 * Updates the execution context with the error message and halts the execution if set
	 *
	 * @param context the execution context
	 * @param comp the component
	 * @param response the IComponentResponse
	 * @param message the message to use
	 * @param logger the logger
	 */
	private static void updatedWithError(IExecutionContext context, COMPONENTComponent comp, IComponentResponse response, String message, ILogger logger) {
		// Both callers reach this only inside the branch where the verify string is present, so
		// the get() below has a value.
		logger.log("Component", Severity.ERROR, message);
		// The stored result pairs the actual exit code with the expected verify string as data
		// items.
		context.getExecutionCache().addVerificationResult(comp,
		    new VerificationResult(comp, DataFactory.create(Integer.toString(response.getProgramExit())), DataFactory.create(comp.getProgramExitVerify().get()), message, VerifyType.PROGRAMEXIT));
		// Halting happens only when the component asks for it. Otherwise the failure is recorded
		// and execution continues.
		if (comp.isHaltExecution()) {
			context.getExecutionCache().setStopExecutionNow(Optional.absent());
		}
	}


}
