/*
 * Converts Scope components to and from JDOM XML elements. serialize writes the name, disabled and
 * optional description attributes, then hands each child to the factory the registry returns for
 * it. parse checks the element name, reads the same attributes into a builder, and hands each
 * child element to the factory registered under that element's name, keeping only IXaExecutable
 * results. Both paths recurse through the shared XaComponentRegistry, so every child type must be
 * registered before either is called. create from MComponentData throws
 * UnsupportedOperationException.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.ScopeComponent;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.ScopeComponentValidator;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.jdom2.Element;

public class ScopeComponentFactory extends AbstractComponentFactory<ScopeComponent> {

	/**
	 * One static validator instance is shared by every factory instance, and getValidator returns
	 * that same object each time.
	 */
	private static ScopeComponentValidator validator = new ScopeComponentValidator();

	@Override
	public IXaComponentBuilder<ScopeComponent> createBuilder() {
		// A new builder already carries the name "Scope", so a component built without further
		// settings still has a name.
		return ScopeComponent.createBuilder().setName("Scope");
	}

	@Override
	public IXaComponentValidator<ScopeComponent> getValidator() {
		return validator;
	}

	@Override
	public ScopeComponent create(final MComponentData mComponentData, final String label) {
		throw new UnsupportedOperationException("This operation is not supported for this component type");
	}
	
	@Override
	public Element serialize(ScopeComponent component) {
		// The element name must match the "Scope" check in parse so that a serialized scope can be
		// read back.
		Element element = new Element("Scope", ParserContants.DEFAULT_NAMESPACE);
		element.setAttribute("name", component.getName());
		// disabled is always written as "true" or "false". parse reads it with
		// Boolean.parseBoolean, so a missing attribute comes back as false.
		element.setAttribute("disabled", Boolean.toString(component.isDisabled()));
		// An empty or null description is omitted, and parse then receives null from
		// getAttributeValue.
		if (!Strings.isNullOrEmpty(component.getDescription())) {
			element.setAttribute("description", component.getDescription());
		}
		// Children are written in list order and parse adds them in document order, so their order
		// survives a round trip.
		for (IXaExecutable child : component.getChildComponents())
		{
			Optional<IXaComponentFactory<IXaExecutable>> factify = XaComponentRegistry.getInstance().getFactory(child);
			// if any child components for which we have no factory,
			// then we should probably throw an exception indicating this is the case
			// otherwise you are going to get garbage - some serialization but not a full serialization.
			if (!factify.isPresent()) {
				throw new IllegalArgumentException("The component with name:" + child.getLangTypeId() + " does not have a factory implementation, and therefore we cannot serialize");
			}
			// A nested Scope child is looked up in the registry and serialized by a
			// ScopeComponentFactory, so nesting recurses to any depth.
			element.addContent(factify.get().serialize(child));
		}
		return element;
	}

	@Override
	public ScopeComponent parse(Element element) throws ParseException {
		// Only the element's local name is compared here; its namespace is not checked.
		if(!"Scope".equals(element.getName())){
			throw new ParseException("Could not parse element as Scope component. The element name must be Scope", element);
		}
		ScopeComponent.Builder builder = ScopeComponent.createBuilder()
				.setName(element.getAttributeValue("name"))
				.setDescription(element.getAttributeValue("description"))
				.setDisabled(Boolean.parseBoolean(element.getAttributeValue("disabled")));
		for (Element child: element.getChildren())
		{
			// JDOM's getName returns the local name without a prefix, so the registry is keyed by
			// bare element names such as "Scope".
			Optional<IXaComponentFactory<IXaComponent>> factify = XaComponentRegistry.getInstance().getFactory(child.getName());
			// if any child components for which we have no factory,
			// then we should probably throw an exception indicating this is the case
			// otherwise you are going to get garbage - some parsing but not a full parse.
			if (!factify.isPresent()) { 
				throw new ParseException("The element with name:" + child.getName() 
						+ " is not known as an IXaExecutable component", child);
			}
			// A ParseException from a child factory propagates unchanged and aborts the parse of
			// the whole scope.
			IXaComponent component = factify.get().parse(child);
			if (component instanceof IXaExecutable) {
				builder.addComponent((IXaExecutable)component);
			}
			else
			{
				// A registered component that is not executable is rejected with an error pointing
				// at its element, not silently dropped.
				throw new ParseException("The component :" + component.getLangTypeId()
						+ " is not allowed as content to a Scope component."
						+ " Only components of type IXaExecutable are allowed", child);
			}
		}
		return builder.build();
	}

	

}
