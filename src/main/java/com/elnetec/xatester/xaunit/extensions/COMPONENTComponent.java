/*
 * Models one test step that runs a host program module with input data, then records what the run
 * returned. The nested Builder gathers the settings and data, and the private constructor copies
 * them into the component. interprete copies this component into a fresh Builder and resolves
 * variables in the setup JCL, the datasets to delete, the snapshots and the remote-file checks on
 * that copy. It then checks the mockup rules and the CICS definitions, runs the module through the
 * environment, and folds the program exit, abend, post-SQL rows, compare results and mapped output
 * into a new component that it returns. The component interprete was called on is left as it was.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.ISnapshotData;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.builders.IComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.data.DataItemUtil;
import com.elnetec.xatester.xaunit.data.FieldRule;
import com.elnetec.xatester.xaunit.data.JobDefinition;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.data.MockupSelectionRule;
import com.elnetec.xatester.xaunit.data.Setup;
import com.elnetec.xatester.xaunit.data.SnapshotRestoreData;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ComponentDoesNotExistException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataConformingException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataMissingException;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.platforms.CICSUtils;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IComponentResponse;
import com.elnetec.xatester.xaunit.platforms.RemoteCompareResult;
import com.elnetec.xatester.xaunit.util.ExpectedValueDataItemVisitor;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.elnetec.xatester.xaunit.util.XpediterCodeCoverageUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Acts both as an executable AST node and as a verifiable item, and its children are the data
 * container, mockups, post SQL select and remote-file checks.
 */
public class COMPONENTComponent extends AbstractXaExecutable implements IComponent, IXaVerifyable {
	/**
	 * Used as the logger category for every message here and returned as the language type id.
	 */
	public static final String COMPONENT_ID = "Component";

	/**
	 * Passed as the step name when code-coverage recording is requested in interprete.
	 */
	private static final String EXEC_STEP = "XATEST";

	/**
	 * These five fields have public setters, so they can still change after build, unlike the
	 * final fields further down.
	 */
	private String moduleName;
	private String label;
	private boolean rollback;
	private Setup setup;
	private boolean containsStaticSubmodule;
	/**
	 * Built in the constructor as either a simulation container or a normal container, depending
	 * on the builder's simulated flag.
	 */
	private final IDataContainer data;

	/**
	 * Builder for creating a Component element through code.
	 * 
	 */
	public static class Builder extends AbstractXaExecutableBuilder<COMPONENTComponent, Builder>
			implements IComponentBuilder<COMPONENTComponent> {
		/**
		 * A null module name becomes an empty string in build.
		 */
		private String moduleName;
		private String label;
		/**
		 * Chooses which kind of container the constructor creates. fromExisting does not copy it,
		 * and interprete sets it from the response before the final build.
		 */
		private boolean simulated = false;
		private boolean rollback = false;
		private boolean containsStaticSubmodule = false;
		private boolean expectAbend = false;

		/**
		 * Raw data items that the constructor wraps into the component's container. Input and
		 * output setters both write into this one list.
		 */
		private final List<IDataItem> data = new ArrayList<IDataItem>();

		private final List<SnapshotRestoreData> snapshotDatas = new ArrayList<SnapshotRestoreData>();
		private final List<Mockup> mockups = new ArrayList<Mockup>();
		private final List<MockupSelectionRule> mockupSelectionRules = new ArrayList<>();
		/**
		 * The constructor creates a Setup only when the id, content or pre-content is non-empty or
		 * there is a dataset to delete. setupOverride on its own does not create one.
		 */
		private String setupId;
		private String setupContent;
		private String setupPreContent;
		private final List<String> setupDatasetsToDelete = new ArrayList<String>();
		private boolean setupOverride;

		/**
		 * When present, the constructor makes the new component the parent of this select.
		 */
		private Optional<SQLSelectComponent> postSqlSelect = Optional.absent();

		private final List<VerifyRemoteFileComponent> verifyRemoteFiles = new ArrayList<VerifyRemoteFileComponent>();

		private boolean haltExecution;
		private Optional<String> jobName = Optional.absent();
		/**
		 * Defaults to the expression "value < 8" unless it is replaced. The String setter turns
		 * null or empty into absent.
		 */
		private Optional<String> programExitVerify = Optional.of("value < 8");
		private Optional<String> accountInfo = Optional.absent();
		private Optional<String> datasetHQL = Optional.absent();
		private Optional<String> mainModule = Optional.absent();
		/**
		 * Stays -1 until interprete copies the exit code from the response.
		 */
		private int programExit = -1;
		private Optional<String> abend = Optional.<String> absent();

		/**
		 * A null argument is ignored and the previous value is kept, so this overload never stores
		 * null.
		 */
		public Builder setAbend(Optional<String> abend) {
			if (abend != null) {
				this.abend = abend;
			}
			return this;
		}

		/**
		 * Null becomes absent, but unlike setJobName(String) an empty string stays present.
		 */
		public Builder setAbend(String abend) {
			this.abend = Optional.<String> fromNullable(abend);
			return this;
		}

		public Builder setExpectAbend(boolean expectAbend) {
			this.expectAbend = expectAbend;
			return this;
		}

		/**
		 * Appends to any rules already present. setMockupSelectionRules replaces them instead.
		 */
		public Builder addMockupSelectionRule(MockupSelectionRule mockupSelectionRule) {
			this.mockupSelectionRules.add(mockupSelectionRule);
			return this;
		}

		public Builder addMockupSelectionRules(List<MockupSelectionRule> mockupSelectionRules) {
			this.mockupSelectionRules.addAll(mockupSelectionRules);
			return this;
		}

		/**
		 * Clears first, so the builder ends with exactly the given rules.
		 */
		public Builder setMockupSelectionRules(List<MockupSelectionRule> mockupSelectionRules) {
			this.mockupSelectionRules.clear();
			this.mockupSelectionRules.addAll(mockupSelectionRules);
			return this;
		}

		/**
		 * Stored as given. The String overload is the one that maps null or empty to absent.
		 */
		public Builder setJobName(Optional<String> jobName) {
			this.jobName = jobName;
			return this;
		}

		public Builder setProgramExit(int programExit) {
			this.programExit = programExit;
			return this;
		}

		public Builder setProgramExitVerify(Optional<String> programExitVerify) {
			this.programExitVerify = programExitVerify;
			return this;
		}

		public Builder setProgramExitVerify(String programExitVerify) {
			// a null or empty value is treated as absent
			this.programExitVerify = Optional.fromNullable(Strings.emptyToNull(programExitVerify));
			return this;
		}

		public Builder setAccountInfo(Optional<String> accountInfo) {
			this.accountInfo = accountInfo;
			return this;
		}

		public Builder setDatasetHQL(Optional<String> datasetHQL) {
			this.datasetHQL = datasetHQL;
			return this;
		}

		public Builder setMainModule(Optional<String> mainModule) {
			this.mainModule = mainModule;
			return this;
		}

		/**
		 * Null and empty both become absent. Example: "" gives Optional.absent(), "JOB1" gives
		 * Optional.of("JOB1").
		 */
		public Builder setJobName(String jobName) {
			this.jobName = Optional.<String> fromNullable(Strings.emptyToNull(jobName));
			return this;
		}

		/**
		 * Only the container's children are kept, not the container itself. They replace anything
		 * added before.
		 */
		@Override
		public Builder setOutputContainer(IDataContainer container) {
			this.data.clear();
			this.data.addAll(container.getDataChildren());
			return this;
		}

		/**
		 * Input and output share the one data list, so whichever setter or data call runs last
		 * decides the content.
		 */
		@Override
		public Builder setInputContainer(IDataContainer container) {
			// set both input and expected output data
			return setOutputContainer(container);
		}

		public Builder setHaltExecution(boolean haltExecution) {
			this.haltExecution = haltExecution;
			return this;
		}

		public Builder setPostSqlSelect(Optional<SQLSelectComponent> postSqlSelect) {
			this.postSqlSelect = postSqlSelect;
			return this;
		}

		/**
		 * Guava's Optional.of rejects null. Use the Optional overload to clear the value.
		 */
		public Builder setPostSqlSelect(SQLSelectComponent postSqlSelect) {
			this.postSqlSelect = Optional.of(postSqlSelect);
			return this;
		}

		public Builder setSetupContent(String setupContent) {
			this.setupContent = setupContent;
			return this;
		}

		public Builder setSetupPreContent(String setupPreContent) {
			this.setupPreContent = setupPreContent;
			return this;
		}

		/**
		 * The id names a job definition that interprete looks up in the execution context to get
		 * the setup JCL.
		 */
		public Builder setSetupId(String setupJobDefinitionId) {
			this.setupId = setupJobDefinitionId;
			return this;
		}

		public Builder setSetupOverride(boolean setupOverride) {
			this.setupOverride = setupOverride;
			return this;
		}

		/**
		 * Replaces the whole list. addSetupDatasetToDelete appends one name.
		 */
		public Builder setSetupDatasetsToDelete(List<String> setupDatasetsToDelete) {
			this.setupDatasetsToDelete.clear();
			this.setupDatasetsToDelete.addAll(setupDatasetsToDelete);
			return this;
		}

		public Builder addSetupDatasetToDelete(String datasetToDelete) {
			this.setupDatasetsToDelete.add(datasetToDelete);
			return this;
		}

		public Builder addSnapshotData(SnapshotRestoreData snapshotData) {
			this.snapshotDatas.add(snapshotData);
			return this;
		}

		/**
		 * Keeps list order by inserting the new entry at the old entry's index and then removing
		 * the old entry, which has shifted one place right. Example: [A,B,C] replacing B with B2
		 * becomes [A,B2,B,C] and then [A,B2,C]. Only the first equal entry is replaced. If none is
		 * found, the new entry is appended at the end.
		 */
		public Builder replaceSnapshotData(SnapshotRestoreData oldData, SnapshotRestoreData newData) {
			int index = snapshotDatas.indexOf(oldData);
			if (index != -1) {
				snapshotDatas.add(index, newData);
				// remove next (old) entry
				snapshotDatas.remove(index + 1);
			} else {
				snapshotDatas.add(newData);
			}
			return this;
		}

		/**
		 * Removes the first entry equal to oldData. The break stops iterating right after the
		 * removal, because continuing over the modified ArrayList would throw
		 * ConcurrentModificationException.
		 */
		public Builder removeSnapshotData(ISnapshotData oldData) {
			for (ISnapshotData data : snapshotDatas) {
				if (data.equals(oldData)) {
					snapshotDatas.remove(oldData);
					break;
				}
			}
			return this;
		}

		public Builder addSnapshotData(List<SnapshotRestoreData> snapshotData) {
			this.snapshotDatas.addAll(snapshotData);
			return this;
		}

		/**
		 * Appends. Mockups are never replaced or removed through the builder.
		 */
		public Builder addMockup(Mockup mockup) {
			this.mockups.add(mockup);
			return this;
		}

		public Builder addMockup(List<Mockup> mockup) {
			this.mockups.addAll(mockup);
			return this;
		}

		public Builder setSimulated(boolean simulated) {
			this.simulated = simulated;
			return this;
		}

		public Builder setModuleName(String moduleName) {
			this.moduleName = moduleName;
			return this;
		}

		@Override
		public Builder setLabel(String label) {
			this.label = label;
			return this;
		}

		public Builder setRollback(boolean rollback) {
			this.rollback = rollback;
			return this;
		}

		/**
		 * Absent leaves the builder unchanged. When present, content, pre-content and override are
		 * overwritten, the id is overwritten only if the setup has one (otherwise the previous id
		 * stays), and the datasets to delete are appended rather than replaced.
		 */
		public Builder setSetup(Optional<Setup> setup) {
			if (setup.isPresent()) {
				setupContent = setup.get().getContent();
				setupPreContent = setup.get().getPreContent();
				if (setup.get().getId().isPresent()) {
					setupId = setup.get().getId().get();
				}
				setupOverride = setup.get().isOverride();
				setupDatasetsToDelete.addAll(setup.get().getDatasetsToDelete());
			}
			return this;
		}

		public Builder addData(IDataItem dataItem) {
			this.data.add(dataItem);
			return this;
		}

		public Builder setData(List<IDataItem> dataItems) {
			this.data.clear();
			this.data.addAll(dataItems);
			return this;
		}

		public Builder addData(List<IDataItem> dataItems) {
			this.data.addAll(dataItems);
			return this;
		}

		public Builder setContainsStaticSubmodule(boolean containsStaticSubmodule) {
			this.containsStaticSubmodule = containsStaticSubmodule;
			return this;
		}

		public Builder addVerifyRemoteFiles(List<VerifyRemoteFileComponent> verifyRemoteFiles) {
			this.verifyRemoteFiles.addAll(verifyRemoteFiles);
			return this;
		}

		public Builder addVerifyRemoteFile(VerifyRemoteFileComponent verifyRemoteFile) {
			this.verifyRemoteFiles.add(verifyRemoteFile);
			return this;
		}

		/**
		 * Copies every property of the component into this builder except the simulated flag. List
		 * properties are appended, so calling this on a builder that already has entries adds to
		 * them. The data comes from the children of the component's container.
		 */
		@Override
		public Builder fromExisting(COMPONENTComponent component) {
			if (component.getId().isPresent()) {
				setId(component.getId().get());
			}
			setContainsStaticSubmodule(component.isContainsStaticSubmodule());
			setRollback(component.rollback);
			addMockup(component.getMockups());
			setModuleName(component.getModuleName());
			setLabel(component.getLabel());
			setSetup(component.getSetup());
			addSnapshotData(component.getSnapshotData());
			postSqlSelect = component.getPostSqlSelect();
			if (component.getReferencableData().isPresent()) {
				addData(component.getReferencableData().get().getDataChildren());
			}
			haltExecution = component.haltExecution;
			description = component.getDescription();
			setPostSqlSelect(component.getPostSqlSelect());
			this.verifyRemoteFiles.addAll(component.verifyRemoteFiles);
			this.jobName = component.getJobName();
			this.mockupSelectionRules.addAll(component.mockupSelectionRules);
			this.programExitVerify = component.getProgramExitVerify();
			this.accountInfo = component.getAccountInfo();
			this.datasetHQL = component.getDatasetHQL();
			this.mainModule = component.getMainModule();
			this.programExit = component.getProgramExit();
			this.expectAbend = component.isExpectAbend();
			this.abend = component.getAbend();

			return this;
		}

		/**
		 * Fills defaults before constructing. Example: moduleName null and label null give
		 * moduleName "" and label "". moduleName "ABC" with label "" gives label "ABC".
		 */
		@Override
		public COMPONENTComponent build() {
			if (moduleName == null) {
				moduleName = "";
			}
			if (Strings.isNullOrEmpty(label)) {
				label = moduleName;
			}
			return new COMPONENTComponent(this);
		}
	}

	/**
	 * Creates a builder
	 * 
	 */
	public static Builder createBuilder() {
		// Starts from the builder defaults: not simulated, no rollback, exit -1 and the exit check
		// "value < 8".
		return new Builder();
	}

	/**
	 * The constructor fills these lists by copying the builder's lists, so later builder calls do
	 * not change a built component. The getters, however, return these lists themselves.
	 */
	private final List<SnapshotRestoreData> snapshotDatas = new ArrayList<SnapshotRestoreData>();
	private final List<Mockup> mockups = new ArrayList<Mockup>();
	private final Optional<SQLSelectComponent> postSqlSelect;
	private final List<VerifyRemoteFileComponent> verifyRemoteFiles = new ArrayList<VerifyRemoteFileComponent>();
	private final boolean haltExecution;
	private final Optional<String> jobName;
	private final Optional<String> programExitVerify;
	private final Optional<String> accountInfo;
	private final Optional<String> datasetHQL;
	private final int programExit;
	private final List<MockupSelectionRule> mockupSelectionRules = new ArrayList<>();
	private final boolean expectAbend;
	private final Optional<String> abend;
	private final Optional<String> mainModule;

	/**
	 * Copies the builder's lists element by element into this component's own lists, wraps the
	 * data items in a container whose owner is this component, and creates a Setup only when one
	 * of the conditions below holds.
	 */
	private COMPONENTComponent(Builder builder) {
		super(builder.getId());
		this.description = builder.getDescription();
		this.moduleName = builder.moduleName;
		this.label = builder.label;
		this.rollback = builder.rollback;
		this.containsStaticSubmodule = builder.containsStaticSubmodule;
		this.snapshotDatas.addAll(builder.snapshotDatas);
		this.verifyRemoteFiles.addAll(builder.verifyRemoteFiles);
		this.mockups.addAll(builder.mockups);
		// Create a simulated container if this is simulated
		if (builder.simulated) {
			this.data = DataContainer.createSimulation(builder.data, this);
		} else {
			this.data = DataContainer.create(builder.data, this);
		}

		// Example: an empty id and content, no pre-content and no datasets leave setup null, so
		// getSetup returns absent and interprete skips all setup handling.
		if (!Strings.isNullOrEmpty(builder.setupId) || !Strings.isNullOrEmpty(builder.setupContent)
				|| !Strings.isNullOrEmpty(builder.setupPreContent) || builder.setupDatasetsToDelete.size() > 0) {
			setup = new Setup(builder.setupId, builder.setupContent, builder.setupPreContent, builder.setupOverride,
					builder.setupDatasetsToDelete);
		}
		this.postSqlSelect = builder.postSqlSelect;
		// The same SQLSelectComponent instance is carried over by fromExisting, so each build
		// moves that select's parent to the newest component.
		if (postSqlSelect.isPresent()) {
			this.postSqlSelect.get().setParent(this);
		}
		this.haltExecution = builder.haltExecution;
		this.jobName = builder.jobName;
		this.mockupSelectionRules.addAll(builder.mockupSelectionRules);
		this.programExitVerify = builder.programExitVerify;
		this.programExit = builder.programExit;
		this.expectAbend = builder.expectAbend;
		this.abend = builder.abend;
		this.accountInfo = builder.accountInfo;
		this.datasetHQL = builder.datasetHQL;
		this.mainModule = builder.mainModule;
	}

	/**
	 * Always present, because data is assigned in both constructor branches.
	 */
	@Override
	public Optional<IDataContainer> getReferencableData() {
		return Optional.<IDataContainer> of(this.data);
	}

	@Override
	public Optional<String> getJobName() {
		return jobName;
	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

	/**
	 * Returns the internal list, so callers that change it change this component.
	 */
	@Override
	public List<Mockup> getMockups() {
		return this.mockups;
	}

	/**
	 * Interprete this module.
	 * 
	 * @param context
	 * @param pmonitor
	 * @throws ExecutionStoppedException
	 * @throws InterruptedException
	 */
	@Override
	public COMPONENTComponent interprete(IExecutionContext context, IProgressMonitor pmonitor)
			throws ExecutionStoppedException, InterruptedException {
		// Logging comes first, then input resolution, setup and variable handling, validation,
		// execution, result folding and the optional halt check. Every checked failure listed in
		// the catches is rethrown as ExecutionStoppedException.
		ILogger logger = context.getLogger();
		logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Interpreting Component: ", label, " program:", moduleName);
		logger.log(COMPONENT_ID, "Input data :", this.data, ILogger.Severity.VERBOSE_E);
		if (this.expectAbend) {
			logger.log(COMPONENT_ID, "Expecting component to abend", ILogger.Severity.INFO);
		}
		// Resolve all input data relative paths
		IDataContainer realData = DataItemResolver.resolveReplaceable(this.data, context);
		logger.log(COMPONENT_ID, "Resolved input data :", realData, ILogger.Severity.VERBOSE);

		// All later changes go to this builder copy, never to this component. The builder still
		// holds the unresolved data items until setData replaces them with the mapped result near
		// the end, while realData is what gets executed.
		Builder builder = createBuilder().fromExisting(this);
		try {
			// A null setup means no setup JCL, no pre JCL and no datasets to delete.
			if (setup != null) {
				// if there is reference to a job definition
				if (setup.getId().isPresent()) {
					// get jcl from job definition id
					logger.log(COMPONENT_ID, "Using setup JCL for execution", ILogger.Severity.INFO);
					logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  JobDefinition id: ", setup.getId().get());
					// A missing definition raises InvalidContextDataException, which the catch
					// below turns into ExecutionStoppedException.
					Optional<JobDefinition> jobDefinition = context.getJobDefinition(setup.getId().get());
					if (jobDefinition.isPresent()) {
						// The id is cleared and the definition's JCL is stored as content, so the
						// executed component carries the resolved JCL itself instead of a
						// reference.
						builder.setSetupId(null);
						builder.setSetupContent(jobDefinition.get().getContent());
						// Substitute variables for this module
						if (VariableSubstitution.containsVariable(builder.setupContent)) {
							logger.log(COMPONENT_ID, ILogger.Severity.INFO,
									"  Variable substitution found in setup JCL, now substituted");
							builder.setSetupContent(VariableSubstitution.substituteVariables(builder.setupContent, context));
						}
						logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  JCL for setup:\n" + builder.setupContent);
					}
					else {
						throw new InvalidContextDataException(
								"Error in the component definition. The component setup refers to a jobdefinition that does not exist in the execution context, jobDefinition id:"
										+ setup.getId().get());
					}
				} else if (!Strings.isNullOrEmpty(setup.getContent())) {
					// Used only when there is no job definition id. The builder already holds this
					// content from fromExisting, so it is replaced only when variables must be
					// substituted.
					logger.log(COMPONENT_ID, "Using setup JCL for execution", ILogger.Severity.INFO);
					// Substitute variables
					if (VariableSubstitution.containsVariable(setup.getContent())) {
						logger.log(COMPONENT_ID, ILogger.Severity.INFO,
								"  Variable substitution found in setup JCL, now substituted");
						builder.setSetupContent(VariableSubstitution.substituteVariables(setup.getContent(), context));
					}
					logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  JCL for setup:\n" + builder.setupContent);
				}
				// Handled independently of the id-or-content branch above, so pre JCL can be
				// combined with either.
				if (!Strings.isNullOrEmpty(setup.getPreContent())) {
					logger.log(COMPONENT_ID, "Using Pre JCL for execution", ILogger.Severity.INFO);
					// Substitute variables
					if (VariableSubstitution.containsVariable(setup.getPreContent())) {
						logger.log(COMPONENT_ID, ILogger.Severity.INFO,
								"  Variable substitution found in setup Pre JCL, now substituted");
						builder.setSetupPreContent(VariableSubstitution.substituteVariables(setup.getPreContent(), context));
					}
					logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  JCL for Pre step:\n" + builder.setupPreContent);
				}
				// Cleared first because fromExisting copied the unresolved names. Only resolved,
				// validated names are added back.
				builder.setupDatasetsToDelete.clear();
				if (!setup.getDatasetsToDelete().isEmpty()) {
					logger.log(COMPONENT_ID, "Datasets from component setup definition will be deleted:",
							ILogger.Severity.INFO);
					for (String dsName : setup.getDatasetsToDelete()) {
						String resolvedDsName = dsName;
						// Substitute variables
						if (VariableSubstitution.containsVariable(dsName)) {
							logger.log(COMPONENT_ID, ILogger.Severity.INFO,
									"  Variable substitution found in dataset to delete, now substituted");
							resolvedDsName = VariableSubstitution.substituteVariables(dsName, context);
						}
						// Each resolved name must contain at least one dot. Example: "TEMP" stops
						// execution, while "USER.TEMP" is accepted.
						if (!resolvedDsName.contains(".")) {
							throw new InvalidContextDataException(StringUtils.join(new String[] { "Invalid Data set name: ",
									resolvedDsName, ". It must contain at least one ." }));
						}
						logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Dataset :  ", resolvedDsName);
						builder.setupDatasetsToDelete.add(resolvedDsName);
					}
				}
			}
			if (snapshotDatas.size() > 0) {
				// Iterates the component's own list while replacing entries in the builder's list
				// by equality. Note that the replacement's constructor takes the ddName first and
				// the dataset name second.
				for (SnapshotRestoreData snapshot : snapshotDatas) {
					SnapshotRestoreData restore = snapshot;
					// Substitute variables
					if (VariableSubstitution.containsVariable(restore.getDatasetName())
							|| VariableSubstitution.containsVariable(restore.getDdName())) {
						logger.log(COMPONENT_ID, ILogger.Severity.INFO,
								"Variable substitution found in snapshot, dataset:", restore.getDatasetName(), " ddname:",
								restore.getDdName(), ", now substituted");
						builder.replaceSnapshotData(restore, new SnapshotRestoreData(VariableSubstitution
								.substituteVariables(restore.getDdName(), context), VariableSubstitution.substituteVariables(
										restore.getDatasetName(), context)));
					}
				}
				logger.log(COMPONENT_ID, "Using DD name substitution for JCL setup.", ILogger.Severity.INFO);
				// Logs the builder's list, so the names shown are the substituted ones.
				for (SnapshotRestoreData snap : builder.snapshotDatas) {
					logger.log(COMPONENT_ID, StringUtils.join("  Will restore dataset to ddName: ", snap.getDdName(),
							" dataset: ", snap.getDatasetName()), ILogger.Severity.INFO);
				}
			}
			// The builder list is emptied and rebuilt from the component's list, with each entry
			// either copied as is or rebuilt with substituted paths, in the original order.
			builder.verifyRemoteFiles.clear();
			if (verifyRemoteFiles.size() > 0) {
				logger.log(COMPONENT_ID, "Using VerifyRemoteFiles as part of component execution.", ILogger.Severity.INFO);

				for (VerifyRemoteFileComponent verifyRemoteFileComponent : verifyRemoteFiles) {
					// Substitute variables
					if (VariableSubstitution.containsVariable(verifyRemoteFileComponent.getActualPath())
							|| VariableSubstitution.containsVariable(verifyRemoteFileComponent.getExpectedPath())) {
						logger.log(COMPONENT_ID, ILogger.Severity.INFO,
								"Variable substitution found in VerifyRemoteFile datasets, actual:",
								verifyRemoteFileComponent.getActualPath(), " expected:",
								verifyRemoteFileComponent.getExpectedPath(), ", now substituted");
						// create new VerifyRemoteFileComponent where variables are substituted
						VerifyRemoteFileComponent newVerify = VerifyRemoteFileComponent
								.createBuilder()
								.fromExisting(verifyRemoteFileComponent)
								.setActualPath(
										VariableSubstitution.substituteVariables(verifyRemoteFileComponent.getActualPath(),
												context))
								.setExpectedPath(
										VariableSubstitution.substituteVariables(verifyRemoteFileComponent.getExpectedPath(),
												context)).build();
						// The rebuilt element keeps all other settings of the original through
						// fromExisting.
						builder.addVerifyRemoteFile(newVerify);
					}
					else {
						builder.addVerifyRemoteFile(verifyRemoteFileComponent);
					}
				}
				for (VerifyRemoteFileComponent verifyRemoteFileComponent : builder.verifyRemoteFiles) {
					logger.log(COMPONENT_ID, StringUtils.join("  Will compare datasets, actual: ",
							verifyRemoteFileComponent.getActualPath(), " expected:", verifyRemoteFileComponent.getExpectedPath()),
							ILogger.Severity.INFO);
				}
			}
			// Mockups with no id are still logged, but selection rules cannot refer to them.
			if (mockups.size() > 0) {
				logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Using mockup data for mocking sub modules.");
				// Check if all mockup selection rules references an existing mockup
				Set<String> ids = new HashSet<>();
				for (Mockup mockup : mockups) {
					if (mockup.getId().isPresent()) {
						ids.add(mockup.getId().get());
						logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Mockup module: ", mockup.getComponentName(), " id: ",
								mockup.getId().get());
					}
					// Without a repository id, a file path must be present, because it is read
					// with get().
					if (mockup.getRepositoryId().isPresent()) {
						logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Repository id: ", mockup.getRepositoryId().get());
					} else {
						logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  File path: ", mockup.getFilePath().get().toString());
					}
				}
				if (!mockupSelectionRules.isEmpty()) {
					logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Using mockup selection rules");
					for (MockupSelectionRule mockupSelectionRule : mockupSelectionRules) {
						logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Mockup selection rule: module:",
								mockupSelectionRule.getModuleName(), " mockupId:", mockupSelectionRule.getMockupId(),
								" default:", mockupSelectionRule.isDefaultMockup());
						// A rule pointing at an unknown mockup id throws IllegalArgumentException.
						// That exception is not among the catches below, so it leaves interprete
						// unwrapped.
						Preconditions.checkArgument(ids.contains(mockupSelectionRule.getMockupId()),
								"The mockup selection rule references a mockup with id:%s that does not exist",
								mockupSelectionRule.getMockupId());
						for (FieldRule fieldRule : mockupSelectionRule.getFieldRules()) {
							logger.log(COMPONENT_ID, ILogger.Severity.INFO, "    Field rule: path:", fieldRule.getDataPath(),
									" operator:", fieldRule.getOperator().name(), " value:", fieldRule.getValue());
						}
					}
				}
			}

			// print top level element defs for CICS
			if (context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsEnvironmentType
					|| context.getEnvironment().getEnvironmentType() == EnvironmentType.CicsMQEnvironmentType) {
				// Applies to both CICS environment types. Both the extension data and the metadata
				// are looked up by the module name.
				logger.log(COMPONENT_ID, ILogger.Severity.INFO,
						"Component will be executed in CICS and top level element definitions are:");
				// Missing extension data fails with an IllegalArgumentException that names the
				// component and the environment label.
				Preconditions.checkArgument(context.getExtensionData(getComponentName()).isPresent(),
						"ExtensionData not found for component: %s in Environment: %s", getComponentName(), context
								.getEnvironment().getLabel());
				ExtensionData extensionData = context.getExtensionData(getComponentName()).get();
				Optional<MComponentData> metaData = context.getMetaData(getComponentName());
				// Walks only the top-level children of the metadata container.
				for (MData mData : metaData.get().getMDataContainer().get().getChildren()) {

					// check for channel types
					if (mData.getAreaType().name().startsWith("CICS")) {
						// Any area type whose name starts with "CICS" requires the callinterface
						// parameter. Enum.valueOf throws for an unknown name, and any type other
						// than CICSLINK is rejected.
						Optional<String> callinterface = extensionData.getValue("callinterface");
						Preconditions.checkArgument(callinterface.isPresent(),
								"Runtime parameter callinterface must be present in execution context");
						HostRequestMessage.CallInterfaceType callType = HostRequestMessage.CallInterfaceType
								.valueOf(callinterface.get());
						Preconditions
								.checkArgument(callType == HostRequestMessage.CallInterfaceType.CICSLINK,
										"Only CICSLINK call type is allowed when using CICS containers or temporary storage");
					}

					logger.log(COMPONENT_ID, ILogger.Severity.INFO, "  Element: " + mData.getName(), " Area type:",
							mData.getAreaType());
					// Only keys with a non-empty value are logged.
					for (String keyName : CICSUtils.getExtensionDataKeyNames(mData)) {
						Optional<String> value = extensionData.getValue(keyName);
						if (value.isPresent() && value.get().length() > 0) {
							logger.log(COMPONENT_ID, ILogger.Severity.LOG, "    Key:", CICSUtils.getPropertyNameFromKey(keyName),
									" Value:", value.get());
						}
					}
				}
			}

			// request MBF recording for code coverage
			if (context.getDebuggerType() == IContext.DebugType.CCEXPEDITER) {
				// The type defaults to BATCH and becomes DB2 only when the module's db2plan value
				// is present and non-empty. Example: db2plan "" stays BATCH.
				ProgramType programType = ProgramType.BATCH;
				Optional<String> db2plan = context.getExtensionData(moduleName).get().getValue("db2plan");
				if (db2plan.isPresent() && db2plan.get().length() > 0) {
					programType = ProgramType.DB2;
				}
				// The user name passed is the trimmed, upper-cased user id with "E" appended.
				// Example: " ab1 " becomes "AB1E".
				XpediterCodeCoverageUtil.createMBFRequest(context, moduleName, COMPONENT_ID,
						context.getUserId().trim().toUpperCase() + "E", EXEC_STEP, programType, logger, true);
			}

			// This first build carries the resolved setup, snapshots and remote-file checks but
			// still the unresolved data. The resolved realData is passed to the environment
			// alongside it.
			COMPONENTComponent newComponent = builder.build();
			IComponentResponse response = context.getEnvironment().executeComponent(context, newComponent, realData, pmonitor);

			// Recorded in the builder only, so the component just executed keeps exit -1. Only the
			// final build carries the exit and abend.
			builder.setProgramExit(response.getProgramExit());
			builder.setAbend(response.getAbendMessage());

			// log result
			logger.log(COMPONENT_ID, "Result data :", response.getDataContainer().getDataChildren(), ILogger.Severity.VERBOSE_E);
			COMPONENTComponentInterpreter.verifyProgramExit(newComponent, response, context, logger);

			// add the post SQL response rows to the post select
			if (this.getPostSqlSelect().isPresent() && response.getPostSQLResponse().isPresent()) {
				builder.setPostSqlSelect(SQLSelectComponent.createBuilder().fromExisting(this.getPostSqlSelect().get())
						.addRows(response.getPostSQLResponse().get().getDataChildren()).build());
			}
			// remote file/dataset compare functionality
			if (builder.verifyRemoteFiles.size() > 0) {
				// An empty result list is taken to mean that every compared pair was identical.
				if (!response.getRemoteCompareResults().isEmpty()) {
					List<VerifyRemoteFileComponent> verificationResults = new ArrayList<VerifyRemoteFileComponent>();
					// Starts with every result. Each one matched by actual dataset name is
					// removed, and whatever remains afterwards was not matched.
					Set<RemoteCompareResult> notMatched = Sets.newHashSet(response.getRemoteCompareResults());

					for (VerifyRemoteFileComponent verify : builder.verifyRemoteFiles) {
						// for each VerifyRemoteFile component create a new with result data
						VerifyRemoteFileComponent.Builder verifyBuilder = VerifyRemoteFileComponent.createBuilder()
								.fromExisting(verify);
						for (RemoteCompareResult result : response.getRemoteCompareResults()) {
							// Matching uses exact string equality of the actual path. If several
							// results match one check, each overwrites the expected and actual
							// text, so the last match wins.
							if (verify.getActualPath().equals(result.getActualDsn())) {
								notMatched.remove(result);
								logger.log(COMPONENT_ID, ILogger.Severity.ERROR,
										"Expected and Actual files/datasets are NOT equal. Actual dsn:", verify.getActualPath(),
										" Expected dsn:", verify.getExpectedPath());
								logger.log(COMPONENT_ID, ILogger.Severity.ERROR, "Actual:\n", result.getActual());
								logger.log(COMPONENT_ID, ILogger.Severity.ERROR, "Expected:\n", result.getExpected());
								verifyBuilder.setExpectedResult(result.getExpected());
								verifyBuilder.setActualResult(result.getActual());
								// A mismatch stops execution if either the component or that
								// single check asks to halt.
								if (haltExecution || verify.isHaltExecution()) {
									logger.log(COMPONENT_ID, ILogger.Severity.ERROR,
											"Component or VerifyRemoteFile configured to stop execution in case of errors. Now final signaling to stop the execution.");
									context.getExecutionCache().setStopExecutionNow(Optional.absent());
								}
							}
						}
						VerifyRemoteFileComponent resultVerify = verifyBuilder.build();

						// A verification result is registered only when the rebuilt check carries
						// non-empty actual text.
						if (!Strings.isNullOrEmpty(resultVerify.getActualResult())) {
							IVerificationResult verificationError = new VerifyRemoteFileComponent.VerificationResult(
									resultVerify, resultVerify.getActualResult(), resultVerify.getExpectedResult());
							context.getExecutionCache().addVerificationResult(resultVerify, verificationError);
						}
						verificationResults.add(resultVerify);
					}

					if (!notMatched.isEmpty()) {
						// create result for verify components that could not be matched against a
						// RemoteCompareResult
						if (verificationResults.size() == 1) {
							// with only one result the mismatch is probably caused by character translation,
							// so clear built list
							verificationResults.clear();
						}

						// Example: with one check whose path matches none of the results, the list
						// [V] is cleared, so the first unmatched result adds an element without
						// the info log, and later unmatched results are logged.
						for (Iterator<RemoteCompareResult> iterator = notMatched.iterator(); iterator.hasNext();) {
							RemoteCompareResult result = iterator.next();
							if (verificationResults.size() > 0) {
								logger.log(
										COMPONENT_ID,
										ILogger.Severity.INFO,
										"The actual dataset name:",
										result.getActualDsn(),
										" could not be matched against any VerifyRemoteFile elements. This is probably because of characters translated in wrong codepage from host. A new VerfifyRemoteFile element has been added to the result so the test scenario result will show the verification error");
							}
							// Built only from the compare result's names and texts, so it has no
							// halt flag or other settings of the configured checks.
							VerifyRemoteFileComponent resultVerify = VerifyRemoteFileComponent.createBuilder()
									.setActualPath(result.getActualDsn()).setExpectedPath(result.getExpectedDsn())
									.setActualResult(result.getActual()).setExpectedResult(result.getExpected()).build();

							if (!Strings.isNullOrEmpty(resultVerify.getActualResult())) {
								IVerificationResult verificationError = new VerifyRemoteFileComponent.VerificationResult(
										resultVerify, resultVerify.getActualResult(), resultVerify.getExpectedResult());
								context.getExecutionCache().addVerificationResult(resultVerify, verificationError);
							}
							verificationResults.add(resultVerify);
						}
					}
					// The builder's checks are replaced by the result elements, so the returned
					// component shows the outcomes rather than the plain configuration.
					builder.verifyRemoteFiles.clear();
					builder.verifyRemoteFiles.addAll(verificationResults);
				} else {
					logger.log(COMPONENT_ID, "Expected and Actual datasets were found to be identical", ILogger.Severity.INFO);
				}
			}

			// Combines the resolved input items with the response's output items, carrying the
			// input attributes onto the output.
			List<IDataItem> mappedResult = DataItemUtil.mapAttributesToOutput(realData.getDataChildren(), response
					.getDataContainer().getDataChildren());
			logger.log(COMPONENT_ID, "Result data mapped with input attributes :", mappedResult, ILogger.Severity.VERBOSE);

			logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Finished interpreting Component: ", label, " program:", moduleName);

			// The final component takes its simulated flag from the response container and its
			// data from the mapped result, along with every earlier builder change.
			newComponent = builder.setSimulated(response.getDataContainer().isSimulated()).setData(mappedResult).build();

			// Map MData onto the result data
			if (context.getMetaData(moduleName).get().getMDataContainer().isPresent()) {
				MDataVerifier.mapMData(context.getMetaData(moduleName).get().getMDataContainer().get(), newComponent
						.getDataContainer().get());
			}

			// When halting is configured, the expected values in the final data are checked by a
			// visitor, and any failure signals the execution cache to stop immediately.
			if (haltExecution) {
				ExpectedValueDataItemVisitor visitor = new ExpectedValueDataItemVisitor(newComponent, context);

				// Loop through and verify data values.
				newComponent.getReferencableData().get().accept(visitor);
				if (!visitor.isOK()) {
					context.getLogger().log(COMPONENT_ID, ILogger.Severity.VERIFY, "Component name:", moduleName,
							" contains data that was not verified correctly");
					logger.log(COMPONENT_ID, ILogger.Severity.VERIFY,
							"Expected Component values verified to false, now signaling to stop the execution");
					context.getExecutionCache().setStopExecutionNow(Optional.absent());
				}
			}
			// The caller gets a new component. This one still holds its pre-execution state.
			return newComponent;
		} catch (ComponentDoesNotExistException e) {
			throw new ExecutionStoppedException(
					"It was not possible to invoke the Component module " + moduleName + ". The module does not exist.", e);
		} catch (CommunicationException e) {
			throw new ExecutionStoppedException(e.getMessage(), e.getCause());
		} catch (ComponentMetadataMissingException e) {
			throw new ExecutionStoppedException("Metadata is missing for the Component module " + moduleName + ". "
					+ e.getMessage(), e);
		} catch (ComponentMetadataConformingException e) {
			throw new ExecutionStoppedException("Data is invalid for Component module " + moduleName + ". " + e.getMessage(), e);
		} catch (InvalidContextDataException e) {
			throw new ExecutionStoppedException("It was not possible to invoke the Component module " + moduleName + ". "
					+ e.getMessage(), e);
		} catch (InvalidDataPathException e) {
			throw new ExecutionStoppedException("It was not possible to invoke the Component module " + moduleName + ". "
					+ e.getMessage(), e);
		} catch (HciServicesException e) {
			throw new ExecutionStoppedException("It was not possible to invoke the Component module " + moduleName + ". "
					+ e.getMessage(), e);
		} catch (IOException e) {
			throw new ExecutionStoppedException("It was not possible to invoke the Component module " + moduleName + ". "
					+ e.getMessage(), e);
		}
	}

	/**
	 * The module name.
	 * 
	 * @return module name
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * Builds a new list on each call, in the order data container, mockups, post select,
	 * remote-file checks.
	 */
	@Override
	public List<? extends IASTNode> getChildren() {
		List<IASTNode> c = Lists.newArrayList(this.data);
		c.addAll(this.mockups);
		if (this.postSqlSelect.isPresent()) {
			c.add(this.postSqlSelect.get());
		}
		c.addAll(this.verifyRemoteFiles);
		return c;
	}

	/**
	 * Mutates a built component. interprete reads moduleName and label at call time.
	 */
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRollback(boolean rollback) {
		this.rollback = rollback;
	}

	public void setContainsStaticSubmodule(boolean containsStaticSubmodule) {
		this.containsStaticSubmodule = containsStaticSubmodule;
	}

	/**
	 * The module name doubles as the key for the extension data and metadata lookups in
	 * interprete.
	 */
	@Override
	public String getComponentName() {
		return moduleName;
	}

	@Override
	public Optional<IDataContainer> getDataContainer() {
		return getReferencableData();
	}

	@Override
	public boolean isRollback() {
		return rollback;
	}

	/**
	 * Returns the internal list, so changes are visible to interprete.
	 */
	@Override
	public List<SnapshotRestoreData> getSnapshotData() {
		return snapshotDatas;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Absent when the constructor found no setup content.
	 */
	@Override
	public Optional<Setup> getSetup() {
		return Optional.<Setup> fromNullable(setup);
	}

	@Override
	public boolean isContainsStaticSubmodule() {
		return containsStaticSubmodule;
	}

	@Override
	public Optional<SQLSelectComponent> getPostSqlSelect() {
		return postSqlSelect;
	}

	@Override
	public boolean isHaltExecution() {
		return haltExecution;
	}

	/**
	 * After interprete, the returned component's list holds the compare outcomes.
	 */
	@Override
	public List<VerifyRemoteFileComponent> getVerifyRemoteFileComponents() {
		return verifyRemoteFiles;
	}

	public Optional<String> getProgramExitVerify() {
		return programExitVerify;
	}

	public Optional<String> getAccountInfo() {
		return accountInfo;
	}

	public Optional<String> getDatasetHQL() {
		return datasetHQL;
	}

	/**
	 * -1 on any component that has not come out of interprete.
	 */
	public int getProgramExit() {
		return programExit;
	}

	@Override
	public List<MockupSelectionRule> getMockupSelectionRules() {
		return mockupSelectionRules;
	}

	@Override
	public boolean isExpectAbend() {
		return expectAbend;
	}

	/**
	 * Absent unless set on the builder or by interprete from the response.
	 */
	public Optional<String> getAbend() {
		return abend;
	}

	public Optional<String> getMainModule() {
		return mainModule;
	}

}
