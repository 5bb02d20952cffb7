/*
 * Checks a finished job component's return code, system abend code and user abend code against the
 * verify expressions set on it. Each method returns a VerificationResult describing the failure,
 * or absent when the check passes or no verify expression is set. Each follows the same path: log
 * the actual code beside the expression, then fail if no code was captured. Next, if the
 * expression lacks the text value, compare it directly (as an integer for the return code, as a
 * case-insensitive string for abend codes). Otherwise run it through Expression with the code
 * bound as value and require one result equal to true. The methods keep no state, though the
 * system abend check reads the user abend verify setting.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IVerificationResult.VerifyType;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.util.Expression;
import com.google.common.base.Optional;

import java.util.List;

import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;

/**
 * Helper class for working with job components
 *
 */
public class JobComponentHelper {
	/**
	 * Verifies the return code of the specified job component
	 * @param component
	 * @param logger
	 * @return The verification result if the return code is not valid otherwise absent
	 */
	public static Optional<VerificationResult> verifyReturnCode(JobComponent component, ILogger logger) {
		// With no verify expression there is nothing to check, and the method falls to the absent
		// result at the end whatever the job returned.
		if (component.getReturnCodeVerify().isPresent()) {
			// Logged before any check, so the log shows the captured code (or an empty string when
			// none was captured) next to the expression.
			logger.log("Component",
						ILogger.Severity.INFO,
						"Verifying job return code: ",
						(component.getResultReturnCode().isPresent() ? component.getResultReturnCode().get() : ""),
						" against verify expression: ",
						 component.getReturnCodeVerify().get());
			
			// An empty return code string counts as missing, so it fails here instead of reaching
			// the integer parse or the expression.
			if (!component.getResultReturnCode().isPresent() || component.getResultReturnCode().get().isEmpty()) {
				return Optional.of(new VerificationResult(component,
						null,
						null,
						"The job did not contain any return code",
						VerifyType.JOBEXIT));
			} else {
				String expression = component.getReturnCodeVerify().get();
				// This is a plain substring test, so any expression containing the text value
				// anywhere, even inside a longer word, is evaluated as an expression rather than
				// compared as a literal.
				if (!expression.contains("value")) {
					if (IntegerValidator.getInstance().isValid(expression)) {
						// Both sides go through Integer.parseInt, so "04" equals "4". A return
						// code that is not an integer is reported as not equal.
						if (!isInteger(component.getResultReturnCode().get())
								|| Integer.parseInt(expression) != Integer.parseInt(component.getResultReturnCode().get())) {
							String message = StringUtils.join(new String[] {"Job return code ",
									component.getResultReturnCode().get(),
									" is not equal the required return code ",
									expression});
							// A mismatch here is reported with VerifyType.PROGRAMEXIT, while every
							// other failure result in this class uses JOBEXIT.
							return Optional.of(new VerificationResult(component,
									null,
									null,
									message,
									VerifyType.PROGRAMEXIT));
						} else {
							return Optional.absent();
						}
					} else {
						// Example: the expression "OK" has no value text and is not an integer, so
						// it is rejected here without the return code being looked at.
						return Optional.of(new VerificationResult(component, 
								null, 
								null,
								"The job has a verify expression for the return code but the expression is not a valid integer and does not have the 'value' parameter. It must have one of them.",
								VerifyType.JOBEXIT));
					}
				}
				// The return code is wrapped as a data item carrying MData named value, so the
				// expression sees it as its value parameter; the type display arguments are passed
				// as they stand.
				IDataItem item = DataFactory.create(component.getResultReturnCode().get());
				item.setMData(MDataFactory.create("value", 
						MDataFactory.createTypeDisplay(10,
								10,
								true,
								0,
								0)));
				try {
					List<IDataItem> res = Expression.createBuilder()
							.setExpression(expression)
							.addParameter("value",
									DataContainer.create(item))
							.build()
							.execute();
					// Zero results, several results, or a single item without a value are all
					// reported as a malformed expression rather than as a failed check.
					if (res.size() != 1 || !res.get(0).getValue().isPresent()) {
						return Optional.of(new VerificationResult(component, 
								null, 
								null,
								"The verify expression for verifying the job return code must return exactly one value",
								VerifyType.JOBEXIT));
					} else {
						String value = res.get(0).getValue().get();
						// Only the text true, in any letter case, passes; any other string, such
						// as false or a number, is a failed verification. A passing result falls
						// through to the absent return at the end.
						if (!"true".equalsIgnoreCase(value)) {
							String message = StringUtils.join(new String[] {"Job return code ",
									component.getResultReturnCode().get(),
									" was NOT verified by the expression: ",
									expression,
									". The expression returned: ",
									value});
							return Optional.of(new VerificationResult(component, 
									null, 
									null,
									message,
									VerifyType.JOBEXIT));
						}
					}
				} catch (ScriptException e) {
					// Script errors become a failure result instead of propagating, so callers
					// only ever deal with the Optional.
					return Optional.of(new VerificationResult(component,
							null,
							null,
							"Unable to execute verify expression for verifying the job return code. " + e.getMessage(),
							VerifyType.JOBEXIT));
				}
			}
			
		}
		
		return Optional.absent();
	}
	
	/**
	 * Reports whether Integer.parseInt accepts the text, letting the comparison above parse the
	 * return code without risk of an exception; for example, "4x" gives false and "-4" gives true.
	 */
	private static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Verifies the system abend code of the specified job component
	 * @param component
	 * @param logger
	 * @return The verification result if the system abend code is not valid otherwise absent
	 */
	public static Optional<VerificationResult> verifySystemAbendCode(JobComponent component, ILogger logger) {
		if (component.getSystemAbendCodeVerify().isPresent()) {
			logger.log("Component",
					ILogger.Severity.INFO,
					"Verifying job system abend code: ",
					(component.getResultSystemAbendCode().isPresent() ? component.getResultSystemAbendCode().get() : ""),
					" against verify expression: ",
					 component.getSystemAbendCodeVerify().get());

			// Unlike the return code check, an empty string here counts as present and goes on to
			// the comparison.
			if (!component.getResultSystemAbendCode().isPresent()) {
				return Optional.of(new VerificationResult(component, 
						null, 
						null,
						"The job did not contain any system abend code",
						VerifyType.JOBEXIT));
			} else {
				String expression = component.getSystemAbendCodeVerify().get();
				if (!expression.contains("value")) {
					// The literal comparison ignores case, so an expected "abc" matches a captured
					// "ABC".
					if (!expression.equalsIgnoreCase(component.getResultSystemAbendCode().get())) {
						String message = StringUtils.join(new String[] {"Job system abend code ",
								component.getResultSystemAbendCode().get(),
								" is not equal the expected system abend code: ",
								expression});
						return Optional.of(new VerificationResult(component, 
								null, 
								null,
								message,
								VerifyType.JOBEXIT));
					} else {
						return Optional.absent();
					}
				}
				try {
					// The abend code is passed as a plain data item without MData, unlike in the
					// return code check.
					List<IDataItem> res = Expression.createBuilder().setExpression(expression)
											.addParameter("value",
													DataContainer.create(DataFactory.create(component.getResultSystemAbendCode().get()))).build().execute();
					if (res.size() != 1 || !res.get(0).getValue().isPresent()) {
						return Optional.of(new VerificationResult(component, 
								null, 
								null,
								"The verify expression for verifying the job system abend code must return exactly one value",
								VerifyType.JOBEXIT));
					} else {
						String value = res.get(0).getValue().get();
						if (!"true".equalsIgnoreCase(value)) {
							String message = StringUtils.join(new String[] {"Job system abend code ",
									component.getResultSystemAbendCode().get(),
									" was NOT verified by the expression: ",
									expression,
									". The expression returned: ",
									value});
							return Optional.of(new VerificationResult(component, 
									null, 
									null,
									message,
									VerifyType.JOBEXIT));
						}
					}
				} catch (ScriptException e) {
					return Optional.of(new VerificationResult(component,
							null,
							null,
							"Unable to execute verify expression for verifying the job system abend code. " + e.getMessage(),
							VerifyType.JOBEXIT));
				}
			}
		} else if (component.getResultSystemAbendCode().isPresent() && !component.getUserAbendCodeVerify().isPresent()){
			return Optional.of(new VerificationResult(component, 
					null, 
					null,
					"The job abended with system abend code: " + component.getResultSystemAbendCode().get(),
					VerifyType.JOBEXIT));
		}
	
		
		return Optional.absent();
	}
	
	/**
	 * Verifies the user abend code of the specified job component
	 * @param component
	 * @param logger
	 * @return The verification result if the user abend code is not valid otherwise absent
	 */
	public static Optional<VerificationResult> verifyUserAbendCode(JobComponent component, ILogger logger) {
		// There is no counterpart to the system abend fallback: a captured user abend code with no
		// verify expression returns absent.
		if (component.getUserAbendCodeVerify().isPresent()) {
			logger.log("Component",
					ILogger.Severity.INFO,
					"Verifying job user abend code: ",
					(component.getResultUserAbendCode().isPresent() ? component.getResultUserAbendCode().get() : ""),
					" against verify expression: ",
					 component.getUserAbendCodeVerify().get());

			if (!component.getResultUserAbendCode().isPresent()) {
				return Optional.of(new VerificationResult(component, 
						null, 
						null,
						"The job did not contain any user abend code",
						VerifyType.JOBEXIT));
			} else {
				String expression = component.getUserAbendCodeVerify().get();
				if (!expression.contains("value")) {
					if (!expression.equalsIgnoreCase(component.getResultUserAbendCode().get())) {
						String message = StringUtils.join(new String[] {"Job user abend code ",
								component.getResultUserAbendCode().get(),
								" is not equal to the expected user abend code: ",
								expression});
						return Optional.of(new VerificationResult(component, 
								null, 
								null,
								message,
								VerifyType.JOBEXIT));
					} else {
						return Optional.absent();
					}
				}
				try {
					List<IDataItem> res = Expression.createBuilder().setExpression(expression)
											.addParameter("value",
													DataContainer.create(DataFactory.create(component.getResultUserAbendCode().get()))).build().execute();
					if (res.size() != 1 || !res.get(0).getValue().isPresent()) {
						return Optional.of(new VerificationResult(component, 
								null, 
								null,
								"The verify expression for verifying the job user abend code must return exactly one value",
								VerifyType.JOBEXIT));
					} else {
						String value = res.get(0).getValue().get();
						if (!"true".equalsIgnoreCase(value)) {
							String message = StringUtils.join(new String[] {"Job user abendcode ",
									component.getResultUserAbendCode().get(),
									" was NOT verified by the expression: ",
									expression,
									". The expression returned: ",
									value});
							return Optional.of(new VerificationResult(component, 
									null, 
									null,
									message,
									VerifyType.JOBEXIT));
						}
					}
				} catch (ScriptException e) {
					return Optional.of(new VerificationResult(component,
							null,
							null,
							"Unable to execute verify expression for verifying the job user abend code. " + e.getMessage(),
							VerifyType.JOBEXIT));
				}
			}
		}
		
		return Optional.absent();
	}
	
}
