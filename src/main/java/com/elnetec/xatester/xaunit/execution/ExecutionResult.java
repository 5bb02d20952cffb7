package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.cc.CodeCoverageData;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Immutable data object that contains all the data that is created or returned
 * by execution. Use respective *.Builder class to generate data.
 * 
 */
public class ExecutionResult implements IExecutionResult {

	public enum ResultType {
		SUCCESS, FAILURE, VERIFICATION_ERROR, DYNAMIC_JCL_FAILURE;

		/**
		 * Matching ignores case, so "failure" and "FAILURE" both resolve; an unknown name yields
		 * null rather than a default, so callers must check for it.
		 */
		public static ResultType fromString(String name) {
			for (ResultType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Collects the fields for an ExecutionResult; defaults are SUCCESS, an empty message, no
	 * simulation and no repository id.
	 */
	public static class Builder {
		private IXaUnit result;
		private Optional<IValidationContent> validation = Optional.absent();
		private ResultType resultType = ResultType.SUCCESS;
		private String message = "";
		boolean containsSimulation = false;
		private List<IVerificationResult> verificationResults = new ArrayList<>();
		private Date started;
		private Date ended;
		private IExecutionContext context;
		private List<CodeCoverageData> codeCoverage = new ArrayList<>();
		private String executionId;
		private final List<String> warnings = new ArrayList<>();
		private Optional<String> repositoryId = Optional.absent();
		
		/**
		 * Copies every field of an existing result. Lists other than warnings are shared by
		 * reference, so later changes to them show through both results.
		 */
		public Builder fromExisting(IExecutionResult existing) {
			codeCoverage = existing.getCodeCoverage();
			context = existing.getContext();
			ended = existing.getEnded();
			executionId = existing.getExecutionId();
			message = existing.getMessage();
			resultType = existing.getResultType();
			result = existing.getResultXaUnit();
			started = existing.getStarted();
			validation = existing.getValidation();
			verificationResults = existing.getVerificationResults();
			containsSimulation = existing.isContainsSimulation();
			warnings.addAll(existing.getWarnings());
			repositoryId = existing.getRepositoryId();
			return this;
		}

		public Builder setRepositoryId(Optional<String> repositoryId) {
			this.repositoryId = repositoryId;
			return this;
		}

		/**
		 * An empty or null string becomes absent, so an absent repository id and an empty string
		 * mean the same thing.
		 */
		public Builder setRepositoryId(String repositoryId) {
			this.repositoryId = Optional.fromNullable(Strings.emptyToNull(repositoryId));
			return this;
		}

		/**
		 * Replaces rather than appends; the builder's warnings list is final, so it is refilled in
		 * place.
		 */
		public Builder setWarnings(List<String> warnings) {
			this.warnings.clear();
			this.warnings.addAll(warnings);
			return this;
		}

		public Builder setExecutionId(String executionId) {
			this.executionId = executionId;
			return this;
		}

		public Builder setContext(IExecutionContext context) {
			this.context = context;
			// Only fills the execution id when none was set, so an id set earlier is kept
			// regardless of call order.
			if (executionId == null && context != null) {
				setExecutionId(context.getExecutionId());
			}
			return this;
		}

		public Builder setCodeCoverage(List<CodeCoverageData> codeCoverage) {
			this.codeCoverage = codeCoverage;
			return this;
		}

		public Builder setStarted(Date started) {
			this.started = started;
			return this;
		}

		public Builder setEnded(Date ended) {
			this.ended = ended;
			return this;
		}

		public Builder setResult(IXaUnit result) {
			this.result = result;
			return this;
		}

		public Builder setValidation(Optional<IValidationContent> validation) {
			this.validation = validation;
			return this;
		}

		public Builder setResultType(ResultType resultType) {
			this.resultType = resultType;
			return this;
		}

		public Builder setDataFromContext(IExecutionContext context) {
			this.context = context;

			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContainsSimulation(boolean containsSimulation) {
			this.containsSimulation = containsSimulation;
			return this;
		}

		/**
		 * Calling this with a non-empty list turns any result type other than FAILURE into
		 * VERIFICATION_ERROR, so a later setResultType call can override it. Passing null throws.
		 */
		public Builder setVerificationResults(List<IVerificationResult> verificationResults) {
			this.verificationResults = verificationResults;
			if (verificationResults.size() > 0 && resultType != ResultType.FAILURE) {
				resultType = ResultType.VERIFICATION_ERROR;
			}
			return this;
		}

		/**
		 * Context, result unit and message are required; a missing end time becomes now, and a
		 * missing start time equals the end time, giving a zero duration.
		 */
		public ExecutionResult build() {
			Preconditions.checkArgument(context != null, "ExecutionContext must be set");
			Preconditions.checkArgument(result != null, "Result IXaUnit must be set");
			Preconditions.checkArgument(message != null, "Message cannot be null");
			if (ended == null) {
				ended = new Date();
			}

			if (started == null) {
				started = ended;
			}

			// When simulation was not flagged explicitly, the result AST is scanned and any
			// simulated DataContainer sets the flag; an explicit true skips the scan.
			if (!containsSimulation) {
				result.getAST().accept(new IVisitor() {

					@Override
					public void visit(IASTNode node) {
						if (node instanceof DataContainer) {
							DataContainer container = (DataContainer) node;
							if (container.isSimulated()) {
								containsSimulation = true;
							}
						}
					}
				});
			}
			return new ExecutionResult(this);
		}

	}

	/**
	 * Creates an ExecutionResult if program was successfully executed. Although
	 * no warnings were default added to the result, warnings will be taken from
	 * context and added.
	 * 
	 * @param context
	 * @param result
	 * @param started
	 * @return
	 */
	public static ExecutionResult createSuccess(IExecutionContext context, IXaUnit result, Date started) {
		// Warnings are taken from the execution cache at the moment of creation; warnings added to
		// the cache afterwards are not included.
		return new Builder().setContext(context).setResult(result).setDataFromContext(context).setStarted(started)
				.setEnded(new Date()).setWarnings(context.getExecutionCache().getWarnings()).build();
	}

	/**
	 * Creates an ExecutionResult if program execution fails
	 * 
	 * @param context
	 * @param result
	 * @param started
	 * @return
	 */
	public static ExecutionResult createDynmaicJCLFailure(IExecutionContext context, IXaUnit result,
			Optional<IValidationContent> validation, String message, Date started) {
		return new Builder().setContext(context).setResult(result).setDataFromContext(context).setValidation(validation)
				.setMessage(message).setResultType(ExecutionResult.ResultType.DYNAMIC_JCL_FAILURE).setStarted(started)
				.setEnded(new Date()).setWarnings(context.getExecutionCache().getWarnings()).build();
	}


	/**
	 * Creates an ExecutionResult if execution fails. Verification errors can
	 * occur whit or without fails. Before creation the caller needs to set fail
	 * and verification errors in IValidationContent
	 * 
	 * @param context
	 * @param result
	 * @param started
	 * @return
	 */
	public static ExecutionResult createFailure(IExecutionContext context, IXaUnit result,
			Optional<IValidationContent> validation, String message, Date started) {
		return new Builder().setContext(context).setResult(result).setDataFromContext(context).setValidation(validation)
				.setMessage(message).setResultType(ResultType.FAILURE).setStarted(started).setEnded(new Date())
				.setWarnings(context.getExecutionCache().getWarnings()).build();

	}

	/**
	 * Creates ExecutionResult with VERIFICATION_ERROR type. Both(verification
	 * and fail) errors can occur but only the fail error has priority. An
	 * VERIFICATION_ERROR type can occur only if no error is existed. Before
	 * creation the caller needs to set verification errors in
	 * IValidationContent.
	 * 
	 * @param context
	 * @param result
	 * @param validation
	 * @param started
	 * @return
	 */
	public static ExecutionResult createVerificationError(IExecutionContext context, IXaUnit result,
			Optional<IValidationContent> validation, Date started) {

		// The result type is preset to VERIFICATION_ERROR; the cached verification results are
		// appended directly to the builder list, which bypasses setVerificationResults and its
		// result type logic.
		Builder builder = new Builder().setContext(context).setResult(result).setDataFromContext(context)
				.setValidation(validation).setResultType(ResultType.VERIFICATION_ERROR).setStarted(started)
				.setEnded(new Date()).setWarnings(context.getExecutionCache().getWarnings());

		// add verification results. This has to be done in the builder
		for (Map.Entry<IXaExecutable, List<IVerificationResult>> entry : context.getExecutionCache()
				.getVerificationResults().entrySet()) {
			builder.verificationResults.addAll(entry.getValue());
		}

		return builder.build();
	}

	/**
	 * This method creates an Validation result and is part of the response from
	 * the execution framework. It is usable to be transferred as data object to
	 * the client and performs no verification steps. It is uses to store needed
	 * data, calculated by the execution framework.
	 * 
	 * @param result
	 * @param validation
	 * @param verifications
	 * @return
	 */
	public static ExecutionResult createValidationResult(IExecutionResult result, IValidationContent validation,
			List<IVerificationResult> verifications) {

		// Only FAILURE is rejected, so DYNAMIC_JCL_FAILURE results pass this check.
		Preconditions.checkArgument(result.getResultType() != ResultType.FAILURE,
				"Only results with SUCCESS or VERIFICATION_ERROR can be used to create a validation result");

		// The end time is reset to now, and setVerificationResults may change SUCCESS to
		// VERIFICATION_ERROR when verifications are non-empty.
		return new Builder().fromExisting(result).setContext(result.getContext())
				.setValidation(Optional.of(validation)).setVerificationResults(verifications).setEnded(new Date())
				.build();
	}

	private final IExecutionContext context;
	private final IXaUnit result;
	private final Optional<IValidationContent> validation;

	private final ResultType resultType;
	private final String message;
	private final List<String> warnings = new ArrayList<>();
	private final boolean containsSimulation;
	private final List<IVerificationResult> verificationResults;
	private final Date started;
	private final Date ended;
	private final List<CodeCoverageData> codeCoverage = new ArrayList<>();
	private final String executionId;
	private final Optional<String> repositoryId;

	private ExecutionResult(Builder builder) {
		this.containsSimulation = builder.containsSimulation;
		this.message = builder.message;
		this.result = builder.result;
		this.resultType = builder.resultType;
		this.validation = builder.validation;
		this.verificationResults = builder.verificationResults;
		this.started = builder.started;
		this.ended = builder.ended;
		this.context = builder.context;
		// Code coverage and warnings are copied into this object's own lists; verification results
		// keep the builder's list reference.
		this.codeCoverage.addAll(builder.codeCoverage);
		this.executionId = builder.executionId;
		this.warnings.addAll(builder.warnings);
		this.repositoryId = builder.repositoryId;
	}

	@Override
	public IXaUnit getSourceXaUnit() {
		// The source unit comes from the context, while getResultXaUnit returns the unit produced
		// by execution.
		return getContext().getXaUnit();
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public List<String> getWarnings() {
		return warnings;
	}

	@Override
	public List<IVerificationResult> getVerificationResults() {
		return verificationResults;
	}

	@Override
	public ResultType getResultType() {
		return resultType;

	}

	@Override
	public boolean isContainsSimulation() {
		return containsSimulation;

	}

	@Override
	public IXaUnit getResultXaUnit() {
		return result;
	}

	@Override
	public Optional<IValidationContent> getValidation() {
		return validation;
	}


	@Override
	public Date getStarted() {
		return started;
	}

	@Override
	public Date getEnded() {
		return ended;
	}

	@Override
	public IExecutionContext getContext() {
		return context;
	}

	@Override
	public List<CodeCoverageData> getCodeCoverage() {
		return codeCoverage;
	}

	@Override
	public String getExecutionId() {
		return executionId;
	}

	@Override
	public Optional<String> getRepositoryId() {
		return repositoryId;
	}

}
