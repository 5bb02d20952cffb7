/*
 * Holds the exclusion rules that decide which components and data items a verification skips.
 * Rules are keyed either by component name or by referencable id, and can exclude a whole
 * component or only the data paths listed for it. A Builder collects the rules, optionally
 * starting from an existing content via fromValidation, and build() wraps its collections as
 * read-only views. validateComponent and validateDataItem then return false for anything a rule
 * covers and true for anything that should still be compared.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.DataPathConstructor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidationContent implements IValidationContent {

	private final IXaUnit xaUnit;
	/**
	 * Keyed by component name; each list holds data paths whose matching items are not compared
	 * for components of that name.
	 */
	private final Map<String, List<DataPath>> exceptionMap;
	/**
	 * Same as the name map but keyed by the referencable id.
	 */
	private final Map<String, List<DataPath>> exceptionIdMap;
	private final Set<String> excludedComponentNames;
	private final Set<String> excludedReferencableIds;
	
	/**
	 * Mutable collector for the rules. Its collections are handed to the built content as views,
	 * so later builder calls remain visible through it.
	 */
	public static class Builder {
		
		private IXaUnit xaUnit;		
		private final Map<String, List<DataPath>> exceptionMap = new HashMap<>();
		private final Map<String, List<DataPath>> exceptionIdMap = new HashMap<>();
		
		private final Set<String> excludedComponentNames = new HashSet<>();
		private final Set<String> excludedReferencableIds = new HashSet<>();
		
		
		public Builder setXaUnit(IXaUnit xaUnit) {
			this.xaUnit = xaUnit;
			return this;
		}
		
		/**
		 * Replaces every rule held so far with those of the given content, clearing first so
		 * nothing from earlier calls survives. putAll copies the map entries, but the path lists
		 * themselves are shared with the source.
		 */
		public Builder fromValidation(IValidationContent validation) {

			this.excludedComponentNames.clear();
			this.excludedReferencableIds.clear();

			this.exceptionIdMap.clear();
			this.exceptionMap.clear();

			this.excludedComponentNames.addAll(validation.getExcludedComponentNames());
			this.excludedReferencableIds.addAll(validation.getExcludedReferencableIds());

			this.exceptionMap.putAll(validation.getExcludedDataItemsForComponentName());
			this.exceptionIdMap.putAll(validation.getExcludedDataItemsForReferenceableId());
			
			this.xaUnit = validation.getXaUnit();
			
			return this;
		}
		
		/**
		 * Creates the list for a name on first use. Adding the same item twice stores two equal
		 * paths, and a removal drops only one of them.
		 */
		public Builder addNoCompareItemForComponentName(String componentName, IDataItem dataItem) {

			if (!exceptionMap.containsKey(componentName)) {
				exceptionMap.put(componentName, new ArrayList<DataPath>());
			}

			exceptionMap.get(componentName).add(DataPathConstructor.constructPath(dataItem));

			return this;
		}
		
		/**
		 * Builds the item's path and removes the first stored path equal to it. An unknown name or
		 * path leaves everything unchanged, and an emptied list stays in the map.
		 */
		public Builder removeNoCompareItemForComponentName(String componentName, IDataItem dataItem) {

			if (exceptionMap.containsKey(componentName)) {

				DataPath dataPath = DataPathConstructor.constructPath(dataItem);
				
				for(DataPath p : exceptionMap.get(componentName)) {
					if(dataPath.equals(p)) {
				
						// Breaking right after the removal ends the for-each before it advances,
						// which avoids a ConcurrentModificationException on the list.
						exceptionMap.get(componentName).remove(p);
						break;						
					}
				
				}
			}

			return this;
		}

		/**
		 * Same as the item overload, except the caller supplies the path directly.
		 */
		public Builder removeNoCompareItemForComponentName(String componentName, DataPath dataPath) {

			if (exceptionMap.containsKey(componentName)) {

				for(DataPath p	: exceptionMap.get(componentName)) {
					
					if(dataPath.equals(p)) {
						exceptionMap.get(componentName).remove(p);
						break;							
					}
					
				}
		}

		return this;
	}
		
		public Builder addNoCompareItemForReferenceableId(String id, IDataItem dataItem) {

			if (!exceptionIdMap.containsKey(id)) {
				exceptionIdMap.put(id, new ArrayList<DataPath>());
			}

			exceptionIdMap.get(id).add(DataPathConstructor.constructPath(dataItem));

			return this;
		}
		
		public Builder removeNoCompareItemForReferenceableId(String id, IDataItem dataItem) {

			if (exceptionIdMap.containsKey(id)) {
				
				DataPath dataPath = DataPathConstructor.constructPath(dataItem);

				for(DataPath p : exceptionIdMap.get(id)) {
					
					if(dataPath.equals(p)) {
						exceptionIdMap.get(id).remove(p);
						break;						
					}
				
				}
			}
			return this;
		}

		
		/**
		 * Stores the given path as is, with no path construction from an item.
		 */
		public Builder addNoCompareItemForComponentName(String componentName, DataPath dataPath) {

			if (!exceptionMap.containsKey(componentName)) {
				exceptionMap.put(componentName, new ArrayList<DataPath>());
			}

			exceptionMap.get(componentName).add(dataPath);

			return this;
		}

		public Builder addNoCompareItemForReferenceableId(String id, DataPath dataPath) {

			if (!exceptionIdMap.containsKey(id)) {
				exceptionIdMap.put(id, new ArrayList<DataPath>());
			}

			exceptionIdMap.get(id).add(dataPath);

			return this;
		}
		
		public Builder addNoCompareComponentName(String componentName) {
			excludedComponentNames.add(componentName);
			return this;
		}

		public Builder removeNoCompareComponentName(String componentName) {
			excludedComponentNames.remove(componentName);
			return this;
		}
		
		public Builder addNoCompareReferenceableId(String id) {
			excludedReferencableIds.add(id);
			return this;
		}

		public Builder removeNoCompareReferenceableId(String id) {
			excludedReferencableIds.remove(id);
			return this;
		}

		/**
		 * Returns the live map, so a caller can change the rules without going through the builder
		 * methods.
		 */
		public Map<String, List<DataPath>> getExceptionIdMap() {
			return exceptionIdMap;
		}

		public Map<String, List<DataPath>> getExceptionMap() {
			return exceptionMap;
		}

		public Set<String> getExcludedReferencableIds() {
			return excludedReferencableIds;
		}

		public IValidationContent build() {
			return new ValidationContent(this);
		}

	}

	public static Builder createBuilder() {
		return new Builder();
	}

	/**
	 * The unmodifiable wrappers block changes through this content, but they are views of the
	 * builder's collections, and the path lists inside the maps can still be modified.
	 */
	private ValidationContent(Builder builder) {
		xaUnit = builder.xaUnit;
		
		exceptionMap = Collections.unmodifiableMap(builder.exceptionMap);
		exceptionIdMap = Collections.unmodifiableMap(builder.exceptionIdMap);
		
		excludedComponentNames = Collections.unmodifiableSet(builder.excludedComponentNames);
		
		excludedReferencableIds = Collections.unmodifiableSet(builder.excludedReferencableIds);
	}

	@Override
	public IXaUnit getXaUnit() {
		return this.xaUnit;
	}
	
	/**
	 * Checks run in order: excluded id, excluded component name, name-keyed paths, then id-keyed
	 * paths. The first match returns false. An item whose component has no id is checked by name
	 * only, and a referencable that is not an IComponent is checked by id only.
	 */
	@Override
	public boolean validateDataItem(IXaReferencable expectedComponent, IDataItem expectedItem) {

		if(expectedComponent.getId().isPresent()) {			
			if(excludedReferencableIds.contains(expectedComponent.getId().get())) {
				return false;
			} 
		} 

		if (expectedComponent instanceof IComponent) {
			
			String name = ((IComponent)expectedComponent).getComponentName();
			
			if(excludedComponentNames.contains(name)) {
				return false;
			} 
			
			// A stored path excludes the item when it includes the item's constructed path, so one
			// path can cover a whole subtree of items.
			if (exceptionMap.containsKey(name)) {

				for(DataPath dp : exceptionMap.get(name)) {
					if(dp.includes(DataPathConstructor.constructPath(expectedItem))) {
						return false;
					}					
				}				
			}

		}

		// The id-keyed lookup runs even when the name checks passed, so a component is skipped if
		// either key matches.
		if (expectedComponent.getId().isPresent() && exceptionIdMap.containsKey(expectedComponent.getId().get())) {

			String id = expectedComponent.getId().get();
			
			DataPath constructedPath = DataPathConstructor.constructPath(expectedItem);
			
			for(DataPath dp : exceptionIdMap.get(id)) {
				if(dp.includes(constructedPath)) {
					return false;
				}				
			}
		}

		return true;
	}

	/**
	 * Applies only the whole-component rules. Data-path lists are ignored, so a component with
	 * excluded items still validates as true.
	 */
	@Override
	public boolean validateComponent(IXaReferencable expectedComponent) {
		if(expectedComponent.getId().isPresent()) {			
			if(excludedReferencableIds.contains(expectedComponent.getId().get())) {
				return false;
			} 
		} 

		if(expectedComponent instanceof IComponent) {
			return !excludedComponentNames.contains(((IComponent)expectedComponent).getComponentName());
		}

		return true;
	}
	
	
	@Override
	public Map<String, List<DataPath>> getExcludedDataItemsForComponentName() {
		return exceptionMap;
	}
	
	@Override
	public Set<String> getExcludedComponentNames() {
		return excludedComponentNames;
	}

	@Override
	public Set<String> getExcludedReferencableIds() {
		return excludedReferencableIds;
	}

	@Override
	public Map<String, List<DataPath>> getExcludedDataItemsForReferenceableId() {
		return exceptionIdMap;
	}

}
