/*
 * Converts Hiperstation components to and from XML elements named by COMPONENT_ID and reports
 * their verification results. serialize writes the scalar settings as attributes and the JCL and
 * result texts as CDATA child elements, and parse reads the same names back into a Builder.
 * Verification relies only on the component's return code, and creating components from
 * MComponentData is not supported.
 */
package com.elnetec.xatester.hiperstation;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.extensions.factories.AbstractComponentFactory;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.jdom2.CDATA;
import org.jdom2.Element;

public class HiperstationComponentFactory extends AbstractComponentFactory<HiperstationComponent> {
	/**
	 * A single static validator instance is shared by every factory instance.
	 */
	private static HiperstationComponentValidator validator = new HiperstationComponentValidator();

	public IXaComponentBuilder<HiperstationComponent> createBuilder() {
		return(HiperstationComponent.createBuilder());
	}


    public IXaComponentValidator<HiperstationComponent> getValidator() {
        return(validator);
    }


    @Override
    public Element serialize(final HiperstationComponent component) {
	    final Element element = new Element(HiperstationComponent.COMPONENT_ID, ParserContants.DEFAULT_NAMESPACE);
        if (component.getId().isPresent()) {
            element.setAttribute("id", component.getId().get());
        }
        // datasetName is written unconditionally and becomes "" when null, like groupName.
        element.setAttribute("datasetName", Strings.nullToEmpty(component.getDatasetName()));
        element.setAttribute("groupName", Strings.nullToEmpty(component.getGroupName()));
        element.setAttribute("haltExecution", Boolean.toString(component.isHaltExecution()));
        element.setAttribute("retrieveCompares", Boolean.toString(component.isRetrieveCompares()));
        element.setAttribute("retrieveJournals", Boolean.toString(component.isRetrieveJournals()));
        element.setAttribute("retrieveSummaries", Boolean.toString(component.isRetrieveSummaries()));
        if(component.getJobLocation() != null && !Strings.isNullOrEmpty(component.getJobLocation().toString())) {
			element.setAttribute("jobLocation", component.getJobLocation().toString());
		}
		if(!Strings.isNullOrEmpty(component.getDescription())) {
	        element.setAttribute("description", component.getDescription());
        }
		if(!Strings.isNullOrEmpty(component.getResultReturnCode())) {
	        element.setAttribute("resultReturnCode", component.getResultReturnCode());
        }
        // Wrapping the text in CDATA keeps multi-line JCL and report content as literal character
        // data in the XML.
        if(!Strings.isNullOrEmpty(component.getJclContent())) {
				element.addContent(new Element("Content", ParserContants.DEFAULT_NAMESPACE).addContent(new CDATA(component.getJclContent())));
        }
        if(!Strings.isNullOrEmpty(component.getResultReport())) {
            element.addContent(new Element("Result", ParserContants.DEFAULT_NAMESPACE).addContent(new CDATA(component.getResultReport())));
        }
        if(!Strings.isNullOrEmpty(component.getResultJournal())) {
            element.addContent(new Element("ResultJournal", ParserContants.DEFAULT_NAMESPACE).addContent(new CDATA(component.getResultJournal())));
        }
        if(!Strings.isNullOrEmpty(component.getResultSummary())) {
            element.addContent(new Element("ResultSummary", ParserContants.DEFAULT_NAMESPACE).addContent(new CDATA(component.getResultSummary())));
        }
        if(!Strings.isNullOrEmpty(component.getResultJobContent())) {
            element.addContent(new Element("ResultJobContent", ParserContants.DEFAULT_NAMESPACE).addContent(new CDATA(component.getResultJobContent())));
        }
	    return(element);
	}

	@Override
    public HiperstationComponent parse(final Element element) throws ParseException {
		if(!HiperstationComponent.COMPONENT_ID.equals(element.getName())) {
			throw new ParseException("Could not parse element as Wait component. The element name must be " + HiperstationComponent.COMPONENT_ID, element);
		}

		final HiperstationComponent.Builder builder = new HiperstationComponent.Builder()
				.setDescription(element.getAttributeValue("description"))
				.setDatasetName(element.getAttributeValue("datasetName"))
				.setJclContent(element.getChildText("Content", ParserContants.DEFAULT_NAMESPACE))
				.setJobLocation(JobComponent.JobLocation.fromString(element.getAttributeValue("jobLocation")))
				.setRetrieveCompares(Boolean.parseBoolean(element.getAttributeValue("retrieveCompares")))
				.setRetrieveJournals(Boolean.parseBoolean(element.getAttributeValue("retrieveJournals")))
				.setRetrieveSummaries(Boolean.parseBoolean(element.getAttributeValue("retrieveSummaries")))
				.setGroupName(element.getAttributeValue("groupName"))
				.setResultReport(element.getChildText("Result", ParserContants.DEFAULT_NAMESPACE))
            .setResultJournal(element.getChildText("ResultJournal", ParserContants.DEFAULT_NAMESPACE))
            .setResultSummary(element.getChildText("ResultSummary", ParserContants.DEFAULT_NAMESPACE))
				.setResultJobContent(element.getChildText("ResultJobContent", ParserContants.DEFAULT_NAMESPACE))
            .setHaltExecution(Boolean.parseBoolean(element.getAttributeValue("haltExecution")));
		// resultReturnCode is set only when non-empty, so an empty attribute leaves the builder's
		// null. validateReturnCode then reports a missing code instead of failing to parse "".
		if(!Strings.isNullOrEmpty(element.getAttributeValue("resultReturnCode"))) {
			builder.setResultReturnCode(element.getAttributeValue("resultReturnCode"));
		}
		if(!Strings.isNullOrEmpty(element.getAttributeValue("id"))) {
            builder.setId(element.getAttributeValue("id"));
        }
		return(builder.build());
    }


    @Override
    public HiperstationComponent create(final MComponentData mComponentData, final String label) {
        // Always throws, so this component type can be obtained only from the builder or by
        // parsing XML.
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }


    /**
     * The list is empty or holds the single return-code result. resultFilePath is not read.
     */
    @Override
    public List<IVerificationResult> getVerificationResults(final HiperstationComponent component, final IPath resultFilePath) {
        final List<IVerificationResult> results = new ArrayList<IVerificationResult>();
        final Optional<IVerificationResult> validation = component.validateReturnCode();
        if(validation.isPresent()) {
            results.add(validation.get());
        }
        return(results);
    }
}
