/*
 * Converts a FileAIDCompareComponent to and from a "FileAIDCompare" XML element, and turns its
 * recorded result type into verification results. Description, label and result type are stored as
 * attributes, JCL and the result report as CDATA children, and three check flags as "true"/"false"
 * attributes. getVerificationResults looks only at the stored result type: FAILURE or
 * VERIFICATION_ERROR each yields one DATASET result, and any other value, or no value, yields an
 * empty list.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ExecutionResult;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.extensions.FileAIDCompareComponent;
import com.elnetec.xatester.xaunit.extensions.validations.FileAIDCompareComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.jdom2.CDATA;
import org.jdom2.Element;

public class FileAIDCompareComponentFactory extends AbstractComponentFactory<FileAIDCompareComponent> {
    /**
     * Static, so every instance of this factory returns the same validator.
     */
    private static FileAIDCompareComponentValidator validator = new FileAIDCompareComponentValidator();

    @Override
    public IXaComponentBuilder<FileAIDCompareComponent> createBuilder() {
        return FileAIDCompareComponent.createBuilder();
    }

    @Override
    public IXaComponentValidator<FileAIDCompareComponent> getValidator() {
        return validator;
    }

    @Override
    public List<IVerificationResult> getVerificationResults(FileAIDCompareComponent component, IPath resultFilePath) {
        // When no result type is present, control falls through to the empty list.
        if (component.getResultType().isPresent()) {
            if (component.getResultType().get() == ExecutionResult.ResultType.FAILURE) {
                // The cast makes Lists.newArrayList infer a List<IVerificationResult> instead of a
                // list of VerificationResult, which the return type needs.
                return Lists.newArrayList((IVerificationResult) new VerificationResult(component, null, null,
                        "File-AID compare failed to execute successfully", IVerificationResult.VerifyType.DATASET));
            } else if (component.getResultType().get() == ExecutionResult.ResultType.VERIFICATION_ERROR) {
                // VERIFICATION_ERROR also passes the stored result report, so the report text goes
                // with the verification result.
                return Lists.newArrayList((IVerificationResult) new VerificationResult(component, null, null,
                        "File-AID compare returned record changed", component.getResultReport(),
                        IVerificationResult.VerifyType.DATASET));
            }
        }
        // Collections.emptyList is immutable, while the two non-empty cases return mutable
        // ArrayLists, so callers cannot rely on adding to the returned list.
        return Collections.emptyList();
    }

    @Override
    public Element serialize(FileAIDCompareComponent component) {
        final Element element = new Element("FileAIDCompare", ParserContants.DEFAULT_NAMESPACE);
        if (!Strings.isNullOrEmpty(component.getDescription()))
            element.setAttribute("description", component.getDescription());
        if (!Strings.isNullOrEmpty(component.getLabel()))
            element.setAttribute("label", component.getLabel());
        // JCL and the result report are written only when non-empty, and as CDATA, so their text
        // is kept exactly as given.
        if (!Strings.isNullOrEmpty(component.getJcl()))
            element.addContent(new Element("JCL", ParserContants.DEFAULT_NAMESPACE)
                    .addContent(new CDATA(component.getJcl())));
        if (!Strings.isNullOrEmpty(component.getResultReport()))
            element.addContent(new Element("ResultReport", ParserContants.DEFAULT_NAMESPACE)
                    .addContent(new CDATA(component.getResultReport())));
        // The result type is stored as its enum constant name, and parse reads it back through
        // ResultType.fromString.
        if (component.getResultType().isPresent())
            element.setAttribute("result", component.getResultType().get().name());
        // The three flags are written every time, including when false, as "true" or "false".
        element.setAttribute("checkChanged", Boolean.toString(component.isCheckChanged()));
        element.setAttribute("checkInserted", Boolean.toString(component.isCheckInserted()));
        element.setAttribute("checkDeleted", Boolean.toString(component.isCheckDeleted()));

        return element;
    }

    @Override
    public FileAIDCompareComponent parse(Element element) throws ParseException {
        if (!"FileAIDCompare".equals(element.getName())) {
            throw new ParseException(
                    "Could not parse element as FileAIDCompare component. The element name must be FileAIDCompare", element);
        }

        // getChildText gives null for a missing JCL or ResultReport child. Each flag goes through
        // nullToEmpty, so a missing attribute becomes "" and Boolean.parseBoolean reads it as
        // false; any value other than a case-insensitive "true" is also false.
        final FileAIDCompareComponent.Builder b = new FileAIDCompareComponent.Builder()
                .setDescription(element.getAttributeValue("description"))
                .setLabel(element.getAttributeValue("label"))
                .setJcl(element.getChildText("JCL", ParserContants.DEFAULT_NAMESPACE))
                .setResultReport(element.getChildText("ResultReport", ParserContants.DEFAULT_NAMESPACE))
                .setCheckChanged(Boolean.parseBoolean(Strings.nullToEmpty(element.getAttributeValue("checkChanged"))))
                .setCheckInserted(Boolean.parseBoolean(Strings.nullToEmpty(element.getAttributeValue("checkInserted"))))
                .setCheckDeleted(Boolean.parseBoolean(Strings.nullToEmpty(element.getAttributeValue("checkDeleted"))));
        // The result type is set only when the attribute is present; otherwise it is left unset on
        // the builder.
        if (element.getAttributeValue("result") != null) {
            b.setResultType(ExecutionResult.ResultType.fromString(element.getAttributeValue("result")));
        }
        return b.build();
    }

    @Override
    public FileAIDCompareComponent create(MComponentData mComponentData, String label) {
        // Components of this type come from createBuilder or parse, because this path always
        // throws.
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }
}
