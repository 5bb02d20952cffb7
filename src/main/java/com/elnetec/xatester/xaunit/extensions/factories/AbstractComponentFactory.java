/*
 * Base for component factories that supplies neutral defaults. Referencable data comes from the
 * component when it implements IXaReferencable. There is no metadata, no dynamic content, no
 * verification results and no sub test cases. The label is the name given through setName, or
 * otherwise the component's lang type id.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.suite.ITestCaseResult;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public abstract class AbstractComponentFactory<T extends IXaComponent> implements IXaComponentFactory<T> {

	/**
	 * Set by XaComponentRegistry from the contribution's name attribute; stays null when setName
	 * is never called.
	 */
	private String name;
	
	@Override
	public Optional<IDataContainer> getReferencableData(IXaUnit xaunit,T element) {
		if (element instanceof IXaReferencable) {
			return ((IXaReferencable) element).getReferencableData();
		}
		return Optional.absent();
	}
	
	@Override
	public  Optional<MDataContainer> getReferencableMetaData(IXaUnit xaunit,T element) {
		return Optional.absent();
	}
	
	@Override
	public boolean isDynamicContent(DataPath path) {
		return false;
	}
	
	
	@Override
	public List<IVerificationResult> getVerificationResults(T element,IPath xaUnitPath) {
		return Collections.emptyList();
	}
	
	@Override
	public List<ITestCaseResult> getSubTestCases(T element,IPath resultFilePath) {
		return Collections.emptyList();
	}
	
	
	@Override
	public void clearCache() {
		
	}

	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getLabel(T component) {
		// Null and empty names are treated alike, so a contribution with name="" still labels
		// components by their lang type id.
		if (Strings.isNullOrEmpty(name)) {
			return component.getLangTypeId();
		} else {
			return name;
		}
	}


	

	
}
