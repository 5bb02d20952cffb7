/*
 * Per-component-type contract for building, validating, parsing and serializing components of type
 * T, and for reporting their results. ExecutionResultParser looks a factory up in
 * XaComponentRegistry by the node's language type id and calls getVerificationResults on each
 * executable node it visits.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.suite.ITestCaseResult;
import com.google.common.base.Optional;

import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.jdom2.Element;

public interface IXaComponentFactory<T extends IXaComponent> {

	public IXaComponentBuilder<T> createBuilder();

	public IXaComponentValidator<T> getValidator();
	
	public T create(MComponentData data, String label);

	public Element serialize(T component);

	/**
	 * May throw this package's ParseException when the element cannot be turned into a component.
	 */
	public T parse(Element element) throws ParseException;

	public Optional<IDataContainer> getReferencableData(IXaUnit xaUnit, T component);

	public Optional<MDataContainer> getReferencableMetaData(IXaUnit xaUnit, T component);

	public boolean isDynamicContent(DataPath path);

	/**
	 * ExecutionResultParser passes null here when the result was parsed from a string rather than
	 * a file.
	 */
	public List<IVerificationResult> getVerificationResults(T component, IPath resultFilePath);

	public List<ITestCaseResult> getSubTestCases(T component, IPath resultFilePath);

	public void clearCache();

	public void setName(String name);
	
	public String getLabel(T component);

}
