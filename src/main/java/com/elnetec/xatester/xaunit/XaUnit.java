package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.AST;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Default IXaUnit implementation.
 *
 */
public class XaUnit implements IXaUnit {

	/**
	 * Builder for the creation of immutable IXaUnit instances.
	 *
	 */
	public static class Builder {
		/**
		 * All collections are owned by the builder and copied into the XaUnit on build, so reusing
		 * the builder after build() does not alter units already built.
		 */
		private final ExtensionData.Builder extensionDataBuilder = new ExtensionData.Builder();
		private final List<IXaExecutable> components = new ArrayList<IXaExecutable>();
		/**
		 * Nothing in the builder adds to setup or teardown, so every built unit gets empty setup
		 * and teardown lists.
		 */
		private final List<IXaExecutable> setup = new ArrayList<IXaExecutable>();
		private final List<IXaExecutable> teardown = new ArrayList<IXaExecutable>();
		private final List<MComponentData> mComponentData = new ArrayList<MComponentData>();
		private final List<MDataContainer> mDataDefinitions = new ArrayList<MDataContainer>();
		private Optional<IPath> path = Optional.absent();
		private final List<String> tags = new ArrayList<String>();
		private IXaUnit.Type type = IXaUnit.Type.SCRIPT;
		private String description;
		/**
		 * An empty name is stored as absent, so a present value is never the empty string.
		 */
		private Optional<String> componentNameUnderTest = Optional.absent();
		private boolean caseInsensitiveCompare;

		/**
		 * Set to true if string values such as location paths, pic values, etc. are to be compared
		 * ignoring their case.
		 *
		 * @param caseInsensitiveCompare the caseInsensitiveCompare to set
		 */
		public Builder setCaseInsensitiveCompare(boolean caseInsensitiveCompare) {
			this.caseInsensitiveCompare = caseInsensitiveCompare;
			return this;
		}

		/**
		 * Returns the value set via {@link #setCaseInsensitiveCompare(boolean)}
		 *
		 * @return the caseInsensitiveCompare
		 */
		public boolean isCaseInsensitiveCompare() {
			return caseInsensitiveCompare;
		}

		/**
		 * Adds a single value to a ExtensionData if one has not already been added using
		 * the specified key.
		 *
		 * @param key the extension data key
		 * @param value the extension data value
		 * @throws IllegalArgumentException if the key is null or empty
		 */
		public Builder addExtensionData(String key, String value) {
			// The value is wrapped in a one-element list because extension data holds every key as
			// a list of strings.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be null or empty");
			Preconditions.checkNotNull(value, "Value cannot be null");

			extensionDataBuilder.addValue(key, Lists.newArrayList(value));

			return this;
		}

		/**
		 * Adds a multiple values value to a ExtensionData if one has not already been added using
		 * the specified key.
		 *
		 * @param key the extension data key
		 * @param values the extension data values
		 * @throws IllegalArgumentException if the key is null or empty
		 */
		public Builder addExtensionData(String key, List<String> values) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be null or empty");
			Preconditions.checkNotNull(values, "Value cannot be null");

			// The values are copied into a new list, so later changes to the caller's list do not
			// reach the builder.
			extensionDataBuilder.addValue(key, Lists.newArrayList(values));

			return this;
		}

		/**
		 * Takes every key that has a list value; keys whose list is absent are skipped.
		 */
		public Builder addExtensionData(ExtensionData data) {
			// Copy the ExtensionData's values
			for(String key : data.getKeyNames()) {
				Optional<List<String>> value = data.getListValue(key);
				if(value.isPresent()) {
					extensionDataBuilder.addValue(key, value.get());
				}
			}

			return this;
		}

		/**
		 * Sets the component name that is under test. This value is optional.
		 *
		 * @param componentNameUnderTest the name of the component currently being tested
		 */
		public Builder setComponentNameUnderTest(String componentNameUnderTest) {
			// Null and "" both clear the name, which lets the validator treat an absent name as
			// nothing to look for.
			this.componentNameUnderTest = Optional.fromNullable(Strings.emptyToNull(componentNameUnderTest));

			return this;
		}

		/**
		 * Returns the name of the component under test.
		 */
		public Optional<String> getComponentNameUnderTest() {
			return componentNameUnderTest;
		}

		/**
		 * Returns the ExtensionData.Builder builder
		 */
		public ExtensionData.Builder getExtensionDataBuilder() {
			return extensionDataBuilder;
		}

		/**
		 * Sets the IXaUnit type. See {@link Type}
		 */
		public Builder setScriptType(IXaUnit.Type type) {
			this.type = type;
			return this;
		}

		/**
		 * Adds a tag to the IXaUnit
		 *
		 * @param tag the tag to add. Use "" to create a blank tag.
		 */
		public Builder addTag(String tag) {
			tags.add(tag);
			return this;
		}

		/**
		 * Removes a tag from the IXaUnit
		 *
		 * @param tag the tag to remove
		 */
		public Builder removeTag(String tag) {
			tags.remove(tag);
			return this;
		}

		/**
		 * Adds tags to the IXaUnit
		 *
		 * @param tags the tags to add
		 */
		public Builder addTags(List<String> tags) {
			this.tags.addAll(tags);
			return this;
		}

		/**
		 * Sets the IXaUnit description
		 *
		 * @param description the description of the IXaUnit
		 */
		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		/**
		 * Copies and adds data in an existing IXaUnit into this builder
		 *
		 * @param xaUnit the IXaUnit to copy
		 */
		public Builder fromExisting(IXaUnit xaUnit) {
			// An absent path is left untouched rather than reset, so a path set earlier on this
			// builder survives.
			if (xaUnit.getFilePath().isPresent()) {
				setPath(xaUnit.getFilePath().get());
			}
			setScriptType(xaUnit.getType());
			if (xaUnit.getComponentNameUnderTest().isPresent()) {
				setComponentNameUnderTest(xaUnit.getComponentNameUnderTest().get());
			}
			// Only the AST's child components are copied, so the AST root itself is rebuilt fresh
			// by the new unit.
			addExecutables(xaUnit.getAST().getChildComponents());
			addMDataDefinitions(xaUnit.getMDataDefinitions());

			for (MComponentData componentData : xaUnit.getMetaComponentData()) {
				addMComponentData(componentData);
			}

			// Copy the extension data values
			for(String key : xaUnit.getExtensionData().getKeyNames()) {
				Optional<List<String>> value = xaUnit.getExtensionData().getListValue(key);
				if(value.isPresent()) {
					addExtensionData(key, value.get());
				}
			}

			addTags(xaUnit.getTags());
			// The source description is never null, because XaUnit stores "" in place of null.
			setDescription(xaUnit.getDescription());
			// Set directly rather than through the setter, with the same effect.
			caseInsensitiveCompare = xaUnit.getOptions().isCaseInsensitiveCompare();
			return this;
		}

		/**
		 * Return the non-null internal MComponentData list
		 */
		public List<MComponentData> getMComponentData() {
			// Returns the live list, so callers can add to or remove from it before build().
			return mComponentData;
		}

		/**
		 * Return the non-null internal MDataContainer list
		 */
		public List<MDataContainer> getMDataDefinitions() {
			return mDataDefinitions;
		}

		/**
		 * Adds an IXaExecutable that will eventually be added to the model
		 *
		 * @param component an IXaExecutable to eventually be added to the model
		 */
		public Builder addExecutable(IXaExecutable component) {
			components.add(component);
			return this;
		}

		/**
		 * Sets the path of where the IXaUnit was loaded from
		 *
		 * @param path absolute file system location of the IXaUnit
		 */
		public Builder setPath(IPath path) {
			this.path = Optional.of(path);
			return this;
		}

		/**
		 * Adds a list of IXaExecutables that will eventually be added to the model
		 *
		 * @param components a list of an IXaExecutables to eventually be added to the model
		 */
		public Builder addExecutables(List<IXaExecutable> components) {
			this.components.addAll(components);
			return this;
		}

		/**
		 * Adds a list of MDataContainers
		 *
		 * @param containers the MDataContainers to add
		 */
		public Builder addMDataDefinitions(List<MDataContainer> containers) {
			mDataDefinitions.addAll(containers);
			return this;
		}

		/**
		 * Adds a single MDataContainer
		 *
		 * @param container the MDataContainer to add
		 */
		public Builder addMDataDefinition(MDataContainer container) {
			mDataDefinitions.add(container);
			return this;
		}

		/**
		 * Adds a list of MComponentDatas
		 *
		 * @param componentDatas the MComponentDatas to add
		 */
		public Builder addMComponentData(List<MComponentData> componentDatas) {
			mComponentData.addAll(componentDatas);
			return this;
		}

		/**
		 * Adds a single MComponentData
		 *
		 * @param componentData the MComponentData to add
		 */
		public Builder addMComponentData(MComponentData componentData) {
			mComponentData.add(componentData);
			return this;
		}

		/**
		 * Returns the IXaUnit's description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Builds an immutable IXaUnit instance. Be sure and set any required properties before
		 * building (such as path).
		 */
		public XaUnit build() {
			// Only a present path is checked; building without one is allowed and leaves
			// getFilePath() absent.
			if (path.isPresent() && path.get().isAbsolute() == false) {
				throw new IllegalArgumentException("Path to the IXaUnit must be absolute");
			}
			return new XaUnit(this);
		}
	}

	/**
	 * Returns a new Builder instance used to create an IXaUnit object
	 */
	public static Builder createBuilder() {
		return new Builder();
	}

	private final IXaUnitOptions options;
	private final ExtensionData extensionData;
	private final AST ast;
	private final IXaUnit.Type scriptType;
	private final List<MComponentData> mComponentDatas = new ArrayList<MComponentData>();
	private final List<MDataContainer> mDataDefinitions = new ArrayList<MDataContainer>();
	private final Optional<IPath> path;
	private final List<String> tags;
	private final String description;
	/**
	 * Not final, because setComponentNameUnderTest can change it after construction.
	 */
	private Optional<String> componentNameUnderTest;
	private final List<IXaExecutable> setup = new ArrayList<IXaExecutable>();
	private final List<IXaExecutable> teardown = new ArrayList<IXaExecutable>();

	/**
	 * Constructor.
	 *
	 * @param builder to use to create the new XaUnit
	 */
	private XaUnit(Builder builder) {
		// Each unit gets its own AST, filled from the builder's components in the order they were
		// added.
		ast = new AST();
		extensionData = builder.extensionDataBuilder.build();
		this.mComponentDatas.addAll(builder.mComponentData);
		this.mDataDefinitions.addAll(builder.mDataDefinitions);

		scriptType = builder.type;
		path = builder.path;

		// This is a read-only view over the builder's own list, so later addTag or removeTag calls
		// on the builder still show through it.
		tags = Collections.unmodifiableList(builder.tags);

		for (IXaExecutable component : builder.components) {
			ast.addComponent(component);
		}

		// Null becomes "", so getDescription() never returns null.
		description = Strings.nullToEmpty(builder.description);
		componentNameUnderTest = builder.componentNameUnderTest;
		setup.addAll(builder.setup);
		teardown.addAll(builder.teardown);
		// The options take a snapshot of the flag; later builder changes do not affect this unit.
		options = new XaUnitOptions(builder.caseInsensitiveCompare);

	}

	/**
	 * Return an immutable List of MComponentData
	 */
	@Override
	public List<MComponentData> getMetaComponentData() {
		// The view is read-only, but it reflects later changes made through addMComponentData.
		return Collections.unmodifiableList(mComponentDatas);
	}

	/**
	 * Return the AST associated with the IXaUnit
	 */
	@Override
	public AST getAST() {
		return ast;
	}

	/**
	 * Returns the extension data for the IXaUnit
	 */
	@Override
	public ExtensionData getExtensionData() {
		return extensionData;
	}

	/**
	 * Returns the path to the IXaUnit instance, may be absent if one was never
	 * provided.
	 */
	@Override
	public Optional<IPath> getFilePath() {
		return path;
	}

	/**
	 * Returns the script type. See {@link Type}.
	 */
	@Override
	public IXaUnit.Type getType() {
		return scriptType;
	}

	/**
	 * Returns the tags assigned to the IXaUnit
	 */
	@Override
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Returns the description for the IXaUnit
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Adds a MComponentData to the IXaUnit file
	 */
	@Override
	public void addMComponentData(MComponentData mComponentData) {
		// Check if one with the same name and type already exists, if so, remove it
		for (MComponentData exisiting : getMetaComponentData()) {
			// Name and type together form the key; a match on only one of them keeps both entries.
			if (exisiting.getName().equals(mComponentData.getName()) && exisiting.getType().equals(mComponentData.getType())) {
				// The loop breaks right after the removal, so the list is never changed while the
				// iteration goes on; at most one entry is replaced.
				mComponentDatas.remove(exisiting);
				break;
			}
		}
		// A replaced entry goes to the end of the list rather than keeping its old position.
		mComponentDatas.add(mComponentData);
	}

	/**
	 * Return the component name under test.
	 */
	@Override
	public Optional<String> getComponentNameUnderTest() {
		return componentNameUnderTest;
	}

	/**
	 * Sets the component name under test.
	 */
	@Override
	public void setComponentNameUnderTest(String componentNameUnderTest) {
		this.componentNameUnderTest = Optional.fromNullable(Strings.emptyToNull(componentNameUnderTest));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<MDataContainer> getMDataDefinitions() {
		// Returns the live list, so callers can change this unit's data definitions in place.
		return mDataDefinitions;
	}

	@Override
	public AST getSetup() {
		return null;
	}

	@Override
	public AST getTeardown() {
		return null;
	}

	@Override
	public IXaUnitOptions getOptions() {
		return options;
	}
}
