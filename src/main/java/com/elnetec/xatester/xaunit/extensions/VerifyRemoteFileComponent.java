/*
 * A test step that checks a dataset on a remote host in one of two ways: COMPARE mode compares it
 * with an expected dataset, and VERIFY mode runs field-level selection and verify rules against it
 * through a host process. The Builder collects the configuration, and the constructor copies it,
 * sorts the exclusion rules by start position and, in COMPARE mode, prepares the snapshot compare
 * payload. interprete does not change this instance: it copies it into a new builder, substitutes
 * variables, upper-cases dataset names, runs the check, records failures in the execution cache
 * and returns a new instance that carries the first result. getVerificationResults later turns
 * those stored result strings back into result objects, and the mode decides which strings it
 * reads.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.CompareRule;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.FieldRule;
import com.elnetec.xatester.xaunit.data.IFieldRule;
import com.elnetec.xatester.xaunit.data.IVerifyRule;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataPathNavigator;
import com.elnetec.xatester.xaunit.data.MDataPathNavigator.Position;
import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.data.VerifyRule;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.exceptions.MDataDefinitionMetadataMissingException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.IVerificationResult.VerifyType;
import com.elnetec.xatester.xaunit.platforms.HostProcess;
import com.elnetec.xatester.xaunit.platforms.RemoteCompareResult;
import com.elnetec.xatester.xaunit.platforms.strategies.ExecuteVerifyStrategy;
import com.elnetec.xatester.xaunit.platforms.strategies.ExecuteVerifyStrategy.VerifyResult;
import com.elnetec.xatester.xaunit.util.DatasetNameUtil;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class VerifyRemoteFileComponent extends AbstractXaExecutable implements IXaVerifyable {
	
	/**
	 * Mutable collector for a component; name defaults to "Verify remote file", mode to COMPARE
	 * and haltExecution to false. build() passes the builder to the private constructor, which
	 * copies the list and set contents into its own collections, so later builder calls do not
	 * change a built instance.
	 */
	public static class Builder extends AbstractXaExecutableBuilder<VerifyRemoteFileComponent, Builder> {
		
		private String name = "Verify remote file";
		private Mode mode = Mode.COMPARE;
		private String actualPath;
		private boolean haltExecution;
		private String mDataDefinitionName;
		/**
		 * Final list; setVerifications replaces its contents, while addVerification appends to
		 * them.
		 */
		private final List<IVerifyRule> verifications = new ArrayList<IVerifyRule>();
		private String expectedPath;
		private String compareModule;
		private String compareResult;
		private String expectedResult;
		private String actualResult;
		/**
		 * Data item paths inside the MData definition; in COMPARE mode each path becomes a byte
		 * range to skip, through calculateCompareRules. Because this is a set, duplicate paths
		 * collapse into one.
		 */
		private final Set<String> excludedDataItems = new HashSet<String>();
		private final List<String> compareLibraries = new ArrayList<String>();
		private final List<CompareRule> compareRules = new ArrayList<CompareRule>();

		public Builder addVerification(IVerifyRule verification) {
			this.verifications.add(verification);
			return this;
		}
		
		public Builder setVerifications(List<IVerifyRule> verifications){
			this.verifications.clear();
			this.verifications.addAll(verifications);
			return this;
		}
		
		public Builder setMode(Mode mode) {
			this.mode = mode;
			return this;
		}
		
		public Builder setMDataDefinitionName(String mDataDefinitionName) {
			this.mDataDefinitionName = mDataDefinitionName;
			return this;
		}
		
		public Builder addExcludedDataItems(List<String> dataItemPaths){
			excludedDataItems.addAll(dataItemPaths);
			return this;
		}
		
		public Builder addExcludedDataItem(String dataItemPath){
			excludedDataItems.add(dataItemPath);
			return this;
		}
		
		/**
		 * Appends and never replaces; interprete relies on this to add the computed rules after
		 * the rules copied by fromExisting.
		 */
		public Builder addCompareRules(List<CompareRule> rules){
			compareRules.addAll(rules);
			return this;
		}
		
		public Builder setName(String name){
			this.name = name;
			return this;
		}
		
		public Builder setExpectedPath(String expectedPath){
			this.expectedPath = expectedPath;
			return this;
		}
		
		/**
		 * Sets the actual path. The value can contain variable names 
		 */
		public Builder setActualPath(String actualPath){
			this.actualPath = actualPath;
			return this;
		}
		
		public Builder setCompareModule(String compareModule) {
			this.compareModule = compareModule;
			return this;
		}
		
		public Builder addCompareLibrary(String library) {
			this.compareLibraries.add(library);
			return this;
		}
		
		/**
		 * Replaces the library list. A null string leaves the list empty, adjacent commas produce
		 * no empty entries ("A,,B" gives A and B), and no whitespace is trimmed ("A, B" gives "A"
		 * and " B").
		 */
		public Builder setCompareLibrariesFromCommaSeparatedString(String string) {
			compareLibraries.clear();
			for (String lib : StringUtils.split(Strings.nullToEmpty(string), ",")) {
				compareLibraries.add(lib);
			}
			return this;
		}
		
		public Builder setHaltExecution(boolean haltExecution){
			this.haltExecution = haltExecution;
			return this;
		}
		
		public Builder setCompareResult(String result){
			this.compareResult = result;
			return this;
		}
		
		public Builder setExpectedResult(String expectedResult){
			this.expectedResult = expectedResult;
			return this;
		}
		
		public Builder setActualResult(String actualResult){
			this.actualResult = actualResult;
			return this;
		}
		
		/**
		 * Returns the live set, so a caller that changes it changes this builder.
		 */
		public Set<String> getExcludedDataItems() {
			return excludedDataItems;
		}
		
		@Override
		public Builder fromExisting(VerifyRemoteFileComponent component) {
			this.name = component.name;
			this.mode = component.mode;
			this.actualPath = component.actualPath;
			this.expectedPath = component.expectedPath;
			this.compareModule = component.compareModule;
			this.compareLibraries.clear();
			this.compareLibraries.addAll(component.compareLibraries);
			this.haltExecution = component.haltExecution;
			this.compareResult = component.compareResult;
			this.expectedResult = component.expectedResult;
			this.actualResult = component.actualResult;
			this.description = component.description;
			this.mDataDefinitionName = component.mDataDefinitionName;
			this.excludedDataItems.addAll(component.excludedDataItems);
			this.compareRules.addAll(component.compareRules);
			this.verifications.addAll(component.verifications);
			return this;
		}
		
		@Override
		public VerifyRemoteFileComponent build() {
			return new VerifyRemoteFileComponent(this);
		}
		
	}
	
	/**
	 * Returned as the language type id and used as the source tag on every log line.
	 */
	public final static String COMPONENT_ID = "VerifyRemoteFile";
	
	public enum Mode {
		COMPARE, VERIFY;
		
		/**
		 * Matches names without regard to case; any other value, null included, falls back to
		 * COMPARE. For example "verify" gives VERIFY and "check" gives COMPARE.
		 */
		public static Mode fromString(String value){
			for (Mode mode : Mode.values()) {
				if (mode.name().equalsIgnoreCase(value)){
					return mode;
				}
			}
			return Mode.COMPARE;
		}
	}
	
	public static Builder createBuilder() {
		return new Builder();
	}
	
	private String name;
	private Mode mode;
	private String actualPath;
	private boolean haltExecution;
	private String mDataDefinitionName;
	private final List<IVerifyRule> verifications = new ArrayList<IVerifyRule>();
	private String expectedPath;
	private String compareModule;
	private final List<String> compareLibraries = new ArrayList<String>();
	/**
	 * These three result strings are final, so the only way to set them is through a builder;
	 * interprete puts its outcome here on the instance it returns.
	 */
	private final String compareResult;
	private final String expectedResult;
	private final String actualResult;
	private final Set<String> excludedDataItems = new HashSet<String>();
	/**
	 * Set only in COMPARE mode (or through setCompareData), so it stays null in VERIFY mode.
	 */
	private SnapshotCompareData compareData;
	private final List<CompareRule> compareRules = new ArrayList<CompareRule>();
	
	/**
	 * Null paths and a null compare module become empty strings here, so the getters and the
	 * compare payload never see null for them.
	 */
	private VerifyRemoteFileComponent(Builder builder) {
		
		super(builder.getId());
		this.name = builder.name;
		this.mode = builder.mode;
		this.actualPath = Strings.nullToEmpty(builder.actualPath);
		this.expectedPath = Strings.nullToEmpty(builder.expectedPath);
		this.compareModule = Strings.nullToEmpty(builder.compareModule);
		this.compareLibraries.addAll(builder.compareLibraries);
		this.haltExecution = builder.haltExecution;
		this.compareResult = builder.compareResult;
		this.expectedResult = builder.expectedResult;
		this.actualResult = builder.actualResult;
		this.description = builder.getDescription();
		this.mDataDefinitionName = builder.mDataDefinitionName;
		this.excludedDataItems.addAll(builder.excludedDataItems);
		this.compareRules.addAll(builder.compareRules);
		// Sorts ascending by start offset; for example, rules starting at 40 and 10 end up ordered
		// 10, 40.
		Collections.sort(compareRules, new Comparator<CompareRule>() {
			@Override
			public int compare(CompareRule o1, CompareRule o2) {
				return o1.getStart() - o2.getStart();
			}
			
		});
		this.verifications.addAll(builder.verifications);
		
		// With no compare module, the sorted exclusion rules go into the payload; otherwise the
		// module and the libraries joined with commas are passed instead (LIB1 and LIB2 become
		// "LIB1,LIB2"), and the exclusion rules are not used.
		if (mode == Mode.COMPARE){
			if (Strings.isNullOrEmpty(compareModule)) {
				compareData = new SnapshotCompareData(expectedPath, actualPath, compareRules);
			} else {
				compareData = new SnapshotCompareData(expectedPath, actualPath, compareModule, StringUtils.join(compareLibraries, ","));
			}
		}
	}
	
	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

	/**
	 * A leaf node: it has no children and exposes no referencable data.
	 */
	@Override
	public List<? extends IASTNode> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public Optional<IDataContainer> getReferencableData() {
		return Optional.absent();
	}

	@Override
	public VerifyRemoteFileComponent interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException {
		ILogger logger = context.getLogger();

		logger.log(COMPONENT_ID, Severity.INFO, "Interpreting VerifyRemoteFile in ", mode.name(), " mode. Dataset to verify: ", actualPath);
		// Every change below goes to this copy; this instance keeps its unsubstituted paths and
		// its original rules.
		Builder builder = createBuilder().fromExisting(this);

		// Tests this.actualPath, which at this point equals the value in the builder.
		if (VariableSubstitution.containsVariable(actualPath)) {
			logger.log(COMPONENT_ID, Severity.INFO, "  Variable substitution found in actual dataset name");
			try {
				String content = VariableSubstitution.substituteVariables(actualPath, context);
				builder.setActualPath(content);
				logger.log(COMPONENT_ID, Severity.INFO, "  Actual dataset name is now:" + content);
			} catch (InvalidContextDataException | InvalidDataPathException e) {
				// hmm.. did the data disappear before we were executing...??? 
				// something went wrong
				throw new ExecutionStoppedException("It was not possible to execute the VerifyRemoteFileComponent. it contains a variable in the actualPath that cannot be substituted. " + e.getMessage(), e);
			}
		}
		// Upper-casing runs on whatever the builder holds, whether or not a variable was
		// substituted.
		builder.setActualPath(DatasetNameUtil.datasetToUpperCase(builder.actualPath));
		
		if (mode == Mode.COMPARE){
			
			if (VariableSubstitution.containsVariable(expectedPath)) {
				logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Variable substitution found in expected dataset name");
				try {
					String content = VariableSubstitution.substituteVariables(expectedPath, context);
					builder.setExpectedPath(content);
					logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Expected dataset name is now:" + content);
				} catch (InvalidContextDataException | InvalidDataPathException e) {
					// hmm.. did the data disappear before we were executing...??? 
					// something went wrong
					throw new ExecutionStoppedException("It was not possible to execute the VerifyRemoteFileComponent. it contains a variable in the expectedPath that cannot be substituted. " + e.getMessage(), e);
				}
			}
			// Same treatment as the actual path, applied only in COMPARE mode.
			builder.setExpectedPath(DatasetNameUtil.datasetToUpperCase(builder.expectedPath));
			
			// recalculate the compare rules...
			try {
				// Rules computed from the excluded items are appended to the rules already copied
				// from this instance.
				builder.addCompareRules(calculateCompareRules(context));
			} catch (InvalidDataPathException | InvalidContextDataException | MDataDefinitionMetadataMissingException e) {
				throw new ExecutionStoppedException("Unable to execute the VerifyRemoteFile element. " + e.getMessage(), e);
			}
			
			// Logs every rule in the builder, both the copied ones and the computed ones.
			for (CompareRule compareRule : builder.compareRules) {
				logger.log(COMPONENT_ID, Severity.LOG, "Adding compare rule to exclude from pos: ", compareRule.getStart(), " to ", compareRule.getEnd());
			}
			
			try {
				// build() creates a new component whose constructor builds compareData from the
				// substituted, upper-cased paths and the combined, sorted rules. That is why
				// this.compareData is not used here. An empty result list means the datasets are
				// identical.
				List<RemoteCompareResult> results = context.getEnvironment().compareFiles(context, builder.build().compareData);
			
				if (results.size() > 0) {
					logger.log(COMPONENT_ID, "Expected and Actual files/datasets are NOT equal", ILogger.Severity.ERROR);
					
					List<IVerificationResult> verifyResults = new ArrayList<IVerificationResult>();
					for (RemoteCompareResult res : results) {
						IVerificationResult verifyResult;
						// A result with neither an actual nor an expected value is reported by its
						// message alone; otherwise the two values are wrapped. Each build() call
						// creates a separate component instance.
						if (Strings.isNullOrEmpty(res.getActual()) && Strings.isNullOrEmpty(res.getExpected())) {
							verifyResult = new VerificationResult(builder.build(), res.getMessage());
						} else {
							verifyResult = new VerificationResult(builder.build(), res.getActual(), res.getExpected());
						}
						logger.log(COMPONENT_ID, verifyResult.getMessage(), Severity.ERROR);
						verifyResults.add(verifyResult);
					}
					// In COMPARE mode the results are keyed by this unsubstituted instance, while
					// VERIFY mode keys them by a newly built one.
					context.getExecutionCache().getVerificationResults().put(this, verifyResults);

					if (haltExecution) {
						logger.log(COMPONENT_ID, Severity.ERROR, "Number of verification errors are ", results.size(), ". Now signaling to stop the execution.");
						// This only raises the stop flag in the cache; the method still goes on to
						// build and return its result.
						context.getExecutionCache().setStopExecutionNow(Optional.absent());
					}
					
					// Only the first difference is stored on the returned component; the rest
					// exist only in the cache list. When that first result carries only a message,
					// the message is stored as both actual and expected, so getVerificationResults
					// still finds non-empty values. A null side keeps the value copied by
					// fromExisting.
					builder.setCompareResult(results.get(0).getResult());
					if (Strings.isNullOrEmpty(results.get(0).getActual()) && Strings.isNullOrEmpty(results.get(0).getExpected()) &&
							!Strings.isNullOrEmpty(results.get(0).getMessage())) {
						builder.setActualResult(results.get(0).getMessage());
						builder.setExpectedResult(results.get(0).getMessage());
					} else {
						if (results.get(0).getActual() != null) {
							builder.setActualResult(results.get(0).getActual());
						}
						if (results.get(0).getExpected() != null) {
							builder.setExpectedResult(results.get(0).getExpected());
						}
					}
				}
				else {
					logger.log(COMPONENT_ID, "Expected and Actual datasets were found to be identical", ILogger.Severity.INFO);
				}
				
				return builder.build();
			} catch (CommunicationException e) {
				// The new exception carries e's cause, not e itself.
				throw new ExecutionStoppedException(e.getMessage(), e.getCause());
			} catch (IOException e) {
				throw new ExecutionStoppedException(e.getMessage(), e);
			}
		}
		else {
			
			// Preconditions throw IllegalArgumentException, and these checks sit outside any try,
			// so this failure is not turned into ExecutionStoppedException.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(mDataDefinitionName), "The MDataDefinition name is not set");
			
			Optional<MDataContainer> mDataDefinition = XaUnitUtil.getMDataDefinition(mDataDefinitionName, context.getXaUnit());
			Preconditions.checkArgument(mDataDefinition.isPresent(), "The MDataDefinition with name:%s does not exist in the XaUnit", mDataDefinitionName);
			
			// Cleared because fromExisting copied the unsubstituted rules; the loop below refills
			// the list with substituted copies in the same order.
			builder.verifications.clear();
			
			// Each copy keeps the label, and every field rule keeps its path and operator. A value
			// is substituted only when it contains a variable; any other value passes through
			// unchanged.
			for (IVerifyRule vrule : verifications) {
				// we create a second version (deep copy) of this rule
				// that contains all variables substituted (if there are any).
				VerifyRule newvRule = new VerifyRule();
				newvRule.setLabel(vrule.getLabel());
				
				try {
					for (IFieldRule rule : vrule.getSelectionRules()) {
						String value = rule.getValue();
						
						if (VariableSubstitution.containsVariable(value)) {
							value = VariableSubstitution.substituteVariables(value, context);
							logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Variable substitution found in selection rule (path:", rule.getDataPath(), ") value, now substituted to:", value);
						}
						
						FieldRule newRule = new FieldRule(rule.getDataPath(), value, rule.getOperator());
						newvRule.getSelectionRules().add(newRule);
					}
					
					for (IFieldRule rule : vrule.getVerifyRules()) {
						String value = rule.getValue();
						
						if (VariableSubstitution.containsVariable(value)) {
							value = VariableSubstitution.substituteVariables(value, context);
							logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Variable substitution found in verify rule (path:", rule.getDataPath(), ") value, now substituted to:", value);
						}
						
						FieldRule newRule = new FieldRule(rule.getDataPath(), value, rule.getOperator());
						newvRule.getVerifyRules().add(newRule);
					}
				} catch (InvalidContextDataException | InvalidDataPathException e) {
					// hmm.. did the data disappear before we were executing...??? 
					// something went wrong
					throw new ExecutionStoppedException("It was not possible to execute the VerifyRemoteFile element. A selection or verify rule contains a variable that cannot be substituted. " + e.getMessage(), e);
				}
				builder.addVerification(newvRule);
			}
			
			try {
				// The strategy receives the substituted, upper-cased actual path and the
				// substituted rules, not this instance's originals.
				ExecuteVerifyStrategy strategy = new ExecuteVerifyStrategy(context, builder.actualPath, mDataDefinition.get(), builder.verifications);
				HostProcess<VerifyResult> process = new HostProcess.Builder<VerifyResult>()
					.fromContext(context)
					.setStrategy(strategy)
					.build();
				
				context.getLogger().log(COMPONENT_ID, "Sending Verify execution request to Host ", ILogger.Severity.INFO);
				
				// A NullProgressMonitor is passed here, so the caller's pmonitor is not forwarded
				// to the host process.
				VerifyResult result = process.execute(new NullProgressMonitor());
				if (!result.isSuccess()){
					logger.log(COMPONENT_ID, ILogger.Severity.ERROR, "Dataset was verified to NOT be valid");
					logger.log(COMPONENT_ID, ILogger.Severity.ERROR, "Verification failures:\n", result.getMessage());
					// The result object is built from this, so its message names the unsubstituted
					// actual path, while the map key is a new component built from the substituted
					// state.
					context.getExecutionCache().getVerificationResults().put(builder.build(), Lists.newArrayList((IVerificationResult) new VerificationResult(this, result.getMessage())));
					
					if (haltExecution) {
						logger.log(COMPONENT_ID, ILogger.Severity.ERROR, "Now signaling to stop the execution.");
						context.getExecutionCache().setStopExecutionNow(Optional.absent());
					}
					// In VERIFY mode the failure text is stored in compareResult, which
					// getVerificationResults reads for this mode. On success, compareResult keeps
					// the value copied by fromExisting.
					builder.setCompareResult(result.getMessage());
				}
				else {
					logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Dataset was successfully verified to be valid");
					logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Verification message: ", result.getMessage());
				}
			} catch (Exception e) {
				throw new ExecutionStoppedException("Unable to execute the Verification at the host", e);
			}
		}
		
		// Reached only in VERIFY mode, because the COMPARE branch returns from inside its own try.
		return builder.build();
	}

	public String getExpectedPath() {
		return expectedPath;
	}

	public String getActualPath() {
		return actualPath;
	}
	
	public String getCompareModule() {
		return compareModule;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getCompareLibraries() {
		return compareLibraries;
	}
	
	public String getCompareResult() {
		return compareResult;
	}
	
	/**
	 * Builds at most one result from the stored strings. COMPARE mode uses actualResult and
	 * expectedResult when either is non-empty, and VERIFY mode uses compareResult. For example, a
	 * component returned after a compare whose first difference was actual "A" and expected "B"
	 * yields one result holding those two values.
	 */
	public List<IVerificationResult> getVerificationResults(){
		List<IVerificationResult> res = new ArrayList<IVerificationResult>();
		if (mode == Mode.COMPARE){
			if (!Strings.isNullOrEmpty(expectedResult) || !Strings.isNullOrEmpty(actualResult)){
				res.add(new VerificationResult(this, actualResult, expectedResult));
			}
		}
		else {
			if (!Strings.isNullOrEmpty(compareResult)){
				res.add(new VerificationResult(this, compareResult));
			}
		}
		return res;
	}
	
	public boolean isHaltExecution() {
		return haltExecution;
	}

	public String getName(){
		return this.name;
	}
	
	public String getExpectedResult() {
		return expectedResult;
	}
	
	public String getActualResult() {
		return actualResult;
	}
	
	public String getmDataDefinitionName() {
		return mDataDefinitionName;
	}
	
	public Set<String> getExcludedDataItems() {
		return excludedDataItems;
	}
	
	public List<CompareRule> getCompareRules() {
		return compareRules;
	}
	
	public Mode getMode() {
		return mode;
	}
	
	public List<IVerifyRule> getVerifications() {
		return verifications;
	}
	
	/**
	 * Returns an empty list unless both a definition name and at least one excluded item are set.
	 * Otherwise it throws if the definition is not found, and it produces one rule per item path,
	 * using the start and end the navigator reports for that path in the definition's layout. The
	 * list follows HashSet iteration order; the constructor sorts it once it reaches a built
	 * component.
	 */
	public List<CompareRule> calculateCompareRules(IExecutionContext context) throws InvalidContextDataException, MDataDefinitionMetadataMissingException, InvalidDataPathException{
		
		List<CompareRule> rules = new ArrayList<CompareRule>();
		if (!Strings.isNullOrEmpty(mDataDefinitionName) && !excludedDataItems.isEmpty()){
		
				Optional<MDataContainer> mContainer = XaUnitUtil.getMDataDefinition(mDataDefinitionName, context.getXaUnit());
				if (!mContainer.isPresent()){
					throw new MDataDefinitionMetadataMissingException("VerifyRemoteFile element refers to an MDataDefinition that is not present in the XaUnit. Name:" +mDataDefinitionName);
				}
				
				for (String itemPath: excludedDataItems) {
					
					Position pos = MDataPathNavigator.createWithMDataPath(mContainer.get(), DataPath.create(itemPath)).findPosition();
					CompareRule rule = new CompareRule(pos.getStart(), pos.getEnd());
					rules.add(rule);
				}
				
				// Both return statements hand back the same list, which is empty in the second
				// case.
				return rules;
		}
		return rules;
	}
	
	//---------------------------------------------------------------------------------------
	//------- methods below should not be in the actual class
	//------- this makes this a (so called) Bean class. Methods below are typically used in the
	//------- serialization and deserialization of this object (persisting the model).
	//---------------------------------------------------------------------------------------
	public void setName(String name) {
		// These bean setters change only their own field. Changing mode or paths does not rebuild
		// compareData; setCompareData sets it separately.
		this.name = name;
	}
	
	public void setExpectedPath(String expectedPath) {
		this.expectedPath = expectedPath;
	}
	
	public void setActualPath(String actualPath) {
		this.actualPath = actualPath;
	}
	
	public void setCompareModule(String compareModule) {
		this.compareModule = compareModule;
	}
	
	public void setHaltExecution(boolean haltExecution) {
		this.haltExecution = haltExecution;
	}
	
	public void setmDataDefinitionName(String mDataDefinitionName) {
		this.mDataDefinitionName = mDataDefinitionName;
	}
	
	public void setCompareData(SnapshotCompareData compareData) {
		this.compareData = compareData;
	}
	
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	//---------------------------------------------------------------------------------------
	
	/**
	 * The standard verification result class. 
	 */
	public static class VerificationResult extends com.elnetec.xatester.xaunit.execution.VerificationResult {

		public VerificationResult(VerifyRemoteFileComponent component, String verifyMessage) {
			// A message-only result with no actual or expected data. The text names the
			// component's actual path and appends the given message; StringUtils.join turns a null
			// message into an empty string.
			super(component, null, null, 
					StringUtils.join("Dataset ", component.getActualPath() + " was NOT verified to be correct.\n", verifyMessage), 
					VerifyType.DATASET);
			
		}

		public VerificationResult(VerifyRemoteFileComponent component, String actual, String expected) {
			// Wraps the actual and expected strings through DataFactory.create, and the message
			// names both paths of the given component.
			super(component, DataFactory.create(actual), DataFactory.create(expected), 
					StringUtils.join("Actual and expected datasets are not equal. Differences found in one or more records between actual dataset: ", component.getActualPath(), " and expected dataset:", component.getExpectedPath()), 
					VerifyType.DATASET);
		
		}

		@Override
		public String getDetailedMessage() {
			return getMessage();
		}
	}
}
