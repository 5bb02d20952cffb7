package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.data.DataPath;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IValidationContent instances are returned only if contents are already
 * prepared and chected.
 * 
 */
public interface IValidationContent {

	/**
	 * This is the result xaunit file where data are used before and after
	 * verification
	 * 
	 * @return
	 */
	public IXaUnit getXaUnit();

	/**
	 * Components that are icluded in the excluded list will not be considered
	 * if validation successful or not
	 * 
	 * @return
	 */
	public Set<String> getExcludedReferencableIds();

	/**
	 * Components that are included in the excluded list will not be considered
	 * if validation successful or not
	 * 
	 * @return
	 */
	public Set<String> getExcludedComponentNames();

	/**
	 * Keys are component names; the listed data paths are skipped during validation.
	 */
	public Map<String, List<DataPath>> getExcludedDataItemsForComponentName();

	Map<String, List<DataPath>> getExcludedDataItemsForReferenceableId();

	/**
	 * Tells whether this item of the referencable counts toward validation.
	 */
	boolean validateDataItem(IXaReferencable referencable, IDataItem item);

	boolean validateComponent(IXaReferencable component);

}
