/*
 * A Verify step that either evaluates a boolean expression or compares expected data against
 * actual data. The Builder collects a name, expected and actual items, compare rules, optional
 * expressions, a halt flag and a description. interprete resolves everything against the execution
 * context and builds a new component holding the resolved data. It records failures in the
 * execution cache and, when halting is set, signals the run to stop. compare uses a line-based
 * text comparison with rules when both sides have values and rules exist, and a structural
 * comparison otherwise.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.CompareRule;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.parsers.ASTValidator;
import com.elnetec.xatester.xaunit.util.Expression;
import com.elnetec.xatester.xaunit.util.TextComparator;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.eclipse.core.runtime.IProgressMonitor;

public class VerifyComponent extends AbstractXaExecutable implements IXaVerifyable {

	public static class Builder implements IXaComponentBuilder<VerifyComponent> {

		public Builder setDescription(final String description) {
			this.description = description;
			return this;
		}

		/**
		 * Defaults to the component id, so a builder used without setName still passes the null
		 * check in build.
		 */
		private String name = COMPONENT_ID;
		private final List<IDataItem> expectedData = new ArrayList<>();
		private final List<IDataItem> actualData = new ArrayList<>();

		private final List<CompareRule> compareRules = new ArrayList<>();
		private Optional<String> verificationResult = Optional.absent();
		private Optional<String> expectedExpression = Optional.absent();
		private Optional<String> actualExpression = Optional.absent();
		private Optional<String> expression = Optional.absent();

		private boolean haltExecution;
		private String description;

		/**
		 * A null message is stored as absent.
		 */
		public Builder setResult(final String verificationMsg) {
			this.verificationResult = Optional.fromNullable(verificationMsg);
			return this;
		}

		public Builder setExpectedExpression(final Optional<String> expectedExpression) {
			this.expectedExpression = expectedExpression;
			return this;
		}

		public Builder setActualExpression(final Optional<String> actualExpression) {
			this.actualExpression = actualExpression;
			return this;
		}

		public Builder setHaltExecution(final boolean haltExecution) {
			this.haltExecution = haltExecution;
			return this;
		}

		public Builder setExpression(final Optional<String> expression) {
			this.expression = expression;
			return this;
		}

		public List<IDataItem> getExpectedData() {
			return expectedData;
		}

		public List<IDataItem> getActualData() {
			return actualData;
		}

		public Builder addExpected(final List<IDataItem> items) {
			expectedData.addAll(items);
			return this;
		}

		public Builder addActual(final List<IDataItem> items) {
			actualData.addAll(items);
			return this;
		}

		public Builder addActual(final IDataItem item) {
			actualData.add(item);
			return this;
		}

		/**
		 * Replaces all actual items with the single given item. setExpected below does the same
		 * for expected items.
		 */
		public Builder setActual(final IDataItem item) {
			actualData.clear();
			actualData.add(item);
			return this;
		}

		public Builder addExpected(final IDataItem item) {
			expectedData.add(item);
			return this;
		}

		public Builder setExpected(final IDataItem item) {
			expectedData.clear();
			expectedData.add(item);
			return this;
		}

		public Builder setName(final String name) {
			this.name = name;
			return this;
		}

		/**
		 * Returns the live list, so callers can edit the builder's rules directly.
		 */
		public List<CompareRule> getCompareRules() {
			return compareRules;
		}

		public Builder addCompareRule(final CompareRule rule) {
			compareRules.add(rule);
			return this;
		}

		public Builder addCompareRules(final List<CompareRule> rules) {
			compareRules.addAll(rules);
			return this;
		}

		/**
		 * Replaces in place, keeping the position. For [A,B,C], replacing B with X gives [A,X,B,C]
		 * after add, then [A,X,C] after removing index 2. Only the first equal occurrence is
		 * replaced, and a rule not found is appended.
		 */
		public Builder replaceCompareRule(final CompareRule oldData, final CompareRule newData) {
			int index = compareRules.indexOf(oldData);
			if (index != -1) {
				compareRules.add(index, newData);
				compareRules.remove(index + 1);
			} else {
				compareRules.add(newData);
			}
			return this;
		}

		@Override
		public Builder fromExisting(final VerifyComponent component) {
			// Everything except the stored result message is copied. Expected and actual items are
			// added to what the builder already has, while compare rules are cleared before
			// copying.
			name = component.name;
			expectedData.addAll(component.expected.getDataChildren());
			actualData.addAll(component.actual.getDataChildren());
			haltExecution = component.haltExecution;
			expression = component.expression;
			expectedExpression = component.expectedExpression;
			actualExpression = component.actualExpression;
			compareRules.clear();
			compareRules.addAll(component.getCompareRules());
			description = component.getDescription();
			return this;
		}

		@Override
		public VerifyComponent build() {
			// Only setName can make the name null.
			Preconditions.checkArgument(name != null, "name cannot be null");
			return new VerifyComponent(this);
		}

	}

	private final List<CompareRule> compareRules = new ArrayList<>();
	private final String name;
	public static final String COMPONENT_ID = "Verify";

	private final IDataContainer expected;

	private final IDataContainer actual;

	private final boolean haltExecution;

	private final Optional<String> expectedExpression;
	private final Optional<String> actualExpression;
	private final Optional<String> expression;
	private final Optional<String> verificationResult;

	public static Builder createBuilder() {
		return new Builder();
	}

	private VerifyComponent(final Builder builder) {
		// Verify components carry no id.
		super(Optional.<String> absent());
		this.name = builder.name;
		this.expected = DataContainer.create(builder.expectedData, this);
		this.actual = DataContainer.create(builder.actualData, this);
		this.haltExecution = builder.haltExecution;
		this.expectedExpression = builder.expectedExpression;
		this.actualExpression = builder.actualExpression;
		this.expression = builder.expression;
		this.verificationResult = builder.verificationResult;
		// The rules are copied into this component's own list, so later edits to the builder do
		// not affect it.
		this.compareRules.addAll(builder.compareRules);
		this.description = builder.description;
	}

	public String getName() {
		return name;
	}

	public IDataContainer getExpected() {
		return expected;
	}

	public IDataContainer getActual() {
		return actual;
	}

	public Optional<String> getActualExpression() {
		return actualExpression;
	}

	public Optional<String> getExpectedExpression() {
		return expectedExpression;
	}

	public Optional<String> getExpression() {
		return expression;
	}

	private IDataContainer executeExpression(final IExecutionContext context, final String expression)
			throws ExecutionStoppedException {
		// Wraps the expression output in a container created without an owner.
		return DataContainer.create(execute(context, expression));
	}

	private List<IDataItem> execute(final IExecutionContext context, final String expression)
			throws ExecutionStoppedException {
		try {
			// Expressions can read context variables. A ScriptException becomes an
			// ExecutionStoppedException, which stops execution.
			return Expression.createBuilder().setContext(context).setExpression(expression).setTag(COMPONENT_ID)
					.setUseContextVariables(true).build().execute();
		} catch (ScriptException e) {
			throw new ExecutionStoppedException("Unable to execute expression. " + e.getMessage(), e);
		}
	}

	/**
	 * Recomputes the comparison on every call. For expression components compare returns nothing,
	 * so only the stored message counts. Otherwise one extra result is added when exactly one side
	 * has a value. Expected "5" with no actual value reports "Actual: null Expected: 5".
	 */
	public List<IVerificationResult> getVerificationResults() {
		List<IVerificationResult> res = compare();
		if (verificationResult.isPresent()) {
			res.add(new VerificationResult(this, null, null, verificationResult.get(),
					"Expression:\n" + expression.get(), IVerificationResult.VerifyType.EXPRESSION));
		} else if (expected.getValue().isPresent() && !actual.getValue().isPresent()
				|| !expected.getValue().isPresent() && actual.getValue().isPresent()) {
			String actualStr = actual.getValue().isPresent() ? actual.getValue().get().toString() : "null";
			String expectedStr = expected.getValue().isPresent() ? expected.getValue().get().toString() : "null";
			res.add(new VerificationResult(this, actual, expected,
					"Values are not equal. Actual: " + actualStr + " Expected: " + expectedStr,
					IVerificationResult.VerifyType.VALIDATION_FIELD));
		}

		return res;
	}

	public Optional<String> getVerificationResultMsg() {
		return verificationResult;
	}

	@Override
	public IXaExecutable interprete(final IExecutionContext context, final IProgressMonitor pmonitor)
			throws ExecutionStoppedException {

		ILogger logger = context.getLogger();
		logger.log(COMPONENT_ID, "Interpreting " + COMPONENT_ID + " component name:" + getName(), ILogger.Severity.INFO);
		logger.log(COMPONENT_ID, ILogger.Severity.VERBOSE, "Stop if errors:", isHaltExecution());
		// The rebuilt component keeps the name, rules and halt flag, but not the description.
		Builder builder = createBuilder().setName(getName()).addCompareRules(getCompareRules())
				.setHaltExecution(isHaltExecution());
		if (expression.isPresent()) {
			logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Using verify expression:", expression.get());
			builder.setExpression(expression);
			IDataContainer expectedResolved = executeExpression(context, expression.get());

			// The expression must produce exactly one item with a value. Boolean.parseBoolean
			// accepts only "true", ignoring case, so text such as "yes" or "1" counts as false.
			if (expectedResolved.getDataChildren().size() == 1
					&& expectedResolved.getDataChildren().get(0).getValue().isPresent()) {
				boolean ok = Boolean.parseBoolean(expectedResolved.getDataChildren().get(0).getValue().get());
				VerifyComponent resultC = null;
				if (!ok) {
					final String msg = "The Verify expression was evaluated to false";
					logger.log(COMPONENT_ID, ILogger.Severity.VERIFY, msg);
					builder.setResult(msg);
					resultC = builder.build();
					VerificationResult verificationResult = new VerificationResult(resultC, null, null,
							msg, IVerificationResult.VerifyType.EXPRESSION);
					// The failure is stored under the newly built component, which carries the
					// message, and not under this one.
					context.getExecutionCache().getVerificationResults().put(resultC,
							Lists.newArrayList(verificationResult));
					if (haltExecution) {
						logger.log(COMPONENT_ID, "Verify expression evaluated to false. Now signaling to stop the execution.");
						// An absent argument is passed when signalling the run to stop.
						context.getExecutionCache().setStopExecutionNow(Optional.absent());
					}
				} else {
					// On true, nothing is recorded and the rebuilt component has no result
					// message.
					resultC = builder.build();
				}
				logger.log(COMPONENT_ID, "Expression returned:", expectedResolved, ILogger.Severity.LOG);
				return resultC;
			} else {
				// Zero items, several items, or an item without a value all stop execution.
				throw new ExecutionStoppedException(
						"Expression must return true or false. It returned:" + expectedResolved.toString());
			}
		}
		final IDataContainer expectedResolved;

		// An expected expression takes the place of the inline expected data entirely. The actual
		// side below follows the same rule.
		if (expectedExpression.isPresent()) {
			expectedResolved = executeExpression(context, expectedExpression.get());
			logger.log(COMPONENT_ID, "Expected from expression:", expectedResolved, ILogger.Severity.LOG);
		} else {
			expectedResolved = DataItemResolver.resolveReplaceable(expected, context);
			logger.log(COMPONENT_ID, "Expected resolved:", expectedResolved, ILogger.Severity.LOG);
		}

		final IDataContainer actualResolved;

		if (actualExpression.isPresent()) {
			actualResolved = executeExpression(context, actualExpression.get());
			logger.log(COMPONENT_ID, "Actual from expression:", actualResolved, ILogger.Severity.LOG);
		} else {
			actualResolved = DataItemResolver.resolveReplaceable(actual, context);
			logger.log(COMPONENT_ID, "Actual resolved:", actualResolved, ILogger.Severity.LOG);
		}

		// The resolved data goes into a fresh component, which is returned so callers can
		// recompute results from resolved values.
		VerifyComponent newComponent = builder.addActual(actualResolved.getChildren())
				.addExpected(expectedResolved.getChildren()).build();

		// The comparison runs on the resolved copy, not on this component's unresolved data.
		List<IVerificationResult> verifications = newComponent.compare();

		if (verifications.size() > 0) {
			logger.log(COMPONENT_ID, "Expected and Actual data are NOT equal", ILogger.Severity.WARNING);
			for (IVerificationResult iVerificationResult : verifications) {
				logger.log(COMPONENT_ID, iVerificationResult.getMessage(), ILogger.Severity.WARNING);
			}

			// Differences are stored under this original component, unlike the expression branch.
			context.getExecutionCache().getVerificationResults().put(this, verifications);

			if (haltExecution) {
				logger.log(COMPONENT_ID,
						"Number of verification errors is " + verifications.size() + ". Now signaling to stop the execution.");
				context.getExecutionCache().setStopExecutionNow(Optional.absent());
			}
		} else {
			logger.log(COMPONENT_ID, "Expected and Actual data was found to be identical", ILogger.Severity.INFO);
		}
		return newComponent;
	}

	/**
	 * Returns an empty list for expression components. The text comparison needs both values and
	 * at least one rule, and it reports a single result built from the first data child of each
	 * side. In every other case the structural comparison appends its findings to the list.
	 */
	public List<IVerificationResult> compare() {
		List<IVerificationResult> verifications = new ArrayList<>();
		if (!expression.isPresent()) {
			if (getActual().getValue().isPresent() && getExpected().getValue().isPresent()
					&& !getCompareRules().isEmpty()) {
				TextComparator.CompareResult res = TextComparator.compare(getExpected().getValue().get(),
						getActual().getValue().get(), getCompareRules());

				if (!res.isEqual()) {
					verifications.add(new VerificationResult(this, getActual().getDataChildren().get(0),
							getExpected().getDataChildren().get(0), "Differences found in one or more line",
							IVerificationResult.VerifyType.EXPRESSION));
				}
			} else {

				ASTValidator.compare(this, getActual().getChildren(), getExpected().getChildren(), verifications);
			}
		}
		return verifications;
	}

	/**
	 * Uses the same condition as the text branch of compare and runs the comparison again on each
	 * call. It returns absent when structural comparison would apply.
	 */
	public Optional<TextComparator.CompareResult> getTexturalCompareResult() {
		if (getActual().getValue().isPresent() && getExpected().getValue().isPresent() && !getCompareRules().isEmpty()) {
			return Optional.of(TextComparator.compare(getExpected().getValue().get(), getActual().getValue().get(),
					getCompareRules()));
		}
		return Optional.absent();

	}

	@Override
	public Optional<IDataContainer> getReferencableData() {
		// A Verify step offers no data for others to reference.
		return Optional.absent();
	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

	@Override
	public List<IDataContainer> getChildren() {
		// The expected container always comes first and the actual container second.
		return Lists.newArrayList(expected, actual);
	}

	public boolean isHaltExecution() {
		return haltExecution;
	}

	public List<CompareRule> getCompareRules() {
		return compareRules;
	}
}
