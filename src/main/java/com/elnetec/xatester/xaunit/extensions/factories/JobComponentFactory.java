/*
 * Maps Job components to and from a Job XML element and gathers their verification outcomes.
 * serialize writes scalar settings as attributes, skipping null or empty optional ones, and puts
 * the job definition text in a CDATA Content child. parse reads back the same attribute names, so
 * both methods must change together when a field is added. Code coverage attributes are written
 * only while coverage is enabled. The expected and actual return and abend codes are stored side
 * by side, and getVerificationResults passes the component to JobComponentHelper checks.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.NullLogger;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.extensions.JobComponentHelper;
import com.elnetec.xatester.xaunit.extensions.ProgramType;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.JobComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.jdom2.CDATA;
import org.jdom2.Element;

public class JobComponentFactory extends AbstractComponentFactory<JobComponent> {

    /**
     * Being static, this validator is shared by all instances of the factory.
     */
    private static JobComponentValidator validator = new JobComponentValidator();

    @Override
    public IXaComponentBuilder<JobComponent> createBuilder() {
        // New components start named Job, located by their inline job definition, with a one-line
        // placeholder definition text.
        return JobComponent.createBuilder().setName("Job").setJobDefinition("//XXX DD DSN=").setJobLocation(JobComponent.JobLocation.JOBDEFINITION);
    }

    @Override
    public IXaComponentValidator<JobComponent> getValidator() {
        return validator;
    }

    @Override
    public JobComponent create(MComponentData mComponentData, String label) {
        throw new UnsupportedOperationException("This operation is not supported for this component type");
    }

    @Override
    public Element serialize(JobComponent component) {
        Element element = new Element("Job", ParserContants.DEFAULT_NAMESPACE);
        element.setAttribute("name", component.getName());
        // haltExecution is always written, as true or false; on parse, Boolean.parseBoolean yields
        // false for a missing attribute and accepts true in any letter case.
        element.setAttribute("haltExecution", Boolean.toString(component.isHaltExecution()));
        if (component.getJobName().isPresent()) {
            element.setAttribute("jobName", component.getJobName().get());
        }
        if (!Strings.isNullOrEmpty(component.getJobDefinitionId())) {
            element.setAttribute("jobDefinitionId", component.getJobDefinitionId());
        }
        if (!Strings.isNullOrEmpty(component.getDescription())) {
            element.setAttribute("description", component.getDescription());
        }
        if (!Strings.isNullOrEmpty(component.getDatasetName())) {
            element.setAttribute("datasetName", component.getDatasetName());
        }
        // The location is written in its toString form, which parse turns back through
        // JobLocation.fromString.
        if (component.getJobLocation() != null && !Strings.isNullOrEmpty(component.getJobLocation().toString())) {
            element.setAttribute("jobLocation", component.getJobLocation().toString());
        }
        // Job Code Coverage Features
        if (component.isJobCodeCoverageXpediter()) {
            // The four coverage detail attributes are written only while coverage is on, so
            // turning it off drops jclstepcc, mainprogramcc, jobnamecc and programtype from the
            // output even if the component still holds values for them.
            element.setAttribute("jobcc", "true");
            if (!Strings.isNullOrEmpty(component.getjCLStep())) {
                element.setAttribute("jclstepcc", component.getjCLStep());
            }
            if (!Strings.isNullOrEmpty(component.getMainProgram())) {
                element.setAttribute("mainprogramcc", component.getMainProgram());
            }
            if (!Strings.isNullOrEmpty(component.getJobNameCC())) {
                element.setAttribute("jobnamecc", component.getJobNameCC());
            }
            if (component.getProgramType() != null && !Strings.isNullOrEmpty(component.getProgramType().toString())) {
                element.setAttribute("programtype", component.getProgramType().toString());
            }
        }

        // Expected codes are trimmed before writing and skipped when blank, so an expected return
        // code of "  4 " is stored as "4" and one of "   " is not stored at all.
        if (component.getReturnCodeVerify().isPresent() && !component.getReturnCodeVerify().get().trim().isEmpty()) {
            element.setAttribute("returnCodeVerify", component.getReturnCodeVerify().get().trim());
        }
        if (component.getSystemAbendCodeVerify().isPresent() && !component.getSystemAbendCodeVerify().get().trim().isEmpty()) {
            element.setAttribute("systemAbendCodeVerify", component.getSystemAbendCodeVerify().get().trim());
        }
        if (component.getUserAbendCodeVerify().isPresent() && !component.getUserAbendCodeVerify().get().trim().isEmpty()) {
            element.setAttribute("userAbendCodeVerify", component.getUserAbendCodeVerify().get().trim());
        }

        // Actual result codes are written as they are, without trimming or a blank check, whenever
        // they are present.
        if (component.getResultReturnCode().isPresent())
            element.setAttribute("resultReturnCode", component.getResultReturnCode().get());

        if (component.getResultSystemAbendCode().isPresent())
            element.setAttribute("resultSystemAbendCode", component.getResultSystemAbendCode().get());

        if (component.getResultUserAbendCode().isPresent())
            element.setAttribute("resultUserAbendCode", component.getResultUserAbendCode().get());

        // The job definition goes into a CDATA section inside a Content child, so its text is kept
        // as written and its characters need no escaping.
        element.addContent(new Element("Content", ParserContants.DEFAULT_NAMESPACE).addContent(new CDATA(component.getJobDefinition())));
        return element;
    }

    @Override
    public JobComponent parse(Element element) throws ParseException {
        if (!"Job".equals(element.getName())) {
            throw new ParseException("Could not parse element as Job component. The element name must be Job", element);
        }
        // Beyond the element name check, no attribute is required: missing ones become null or
        // absent Optionals. For the expected codes Strings.emptyToNull turns an empty attribute
        // into absent, while the actual result codes keep an empty string as a present value. A
        // missing Content child makes getChildText return null for the job definition.
        JobComponent.Builder builder = JobComponent.createBuilder().setName(element.getAttributeValue("name")).setJobName(element.getAttributeValue("jobName"))
                .setDescription(element.getAttributeValue("description")).setJobDefinitionId(element.getAttributeValue("jobDefinitionId"))
                .setDatasetName(element.getAttributeValue("datasetName")).setjCLStep(element.getAttributeValue("jclstepcc"))
                .setMainProgram(element.getAttributeValue("mainprogramcc")).setJobLocation(JobComponent.JobLocation.fromString(element.getAttributeValue("jobLocation")))
                .setJobNameCC(element.getAttributeValue("jobnamecc"))
                .setProgramType(ProgramType.fromString(element.getAttributeValue("programtype")))
                .setJobDefinition(element.getChildText("Content", ParserContants.DEFAULT_NAMESPACE))
                .setReturnCodeVerify(Optional.fromNullable(Strings.emptyToNull(element.getAttributeValue("returnCodeVerify"))))
                .setSystemAbendCodeVerify(Optional.fromNullable(Strings.emptyToNull(element.getAttributeValue("systemAbendCodeVerify"))))
                .setUserAbendCodeVerify(Optional.fromNullable(Strings.emptyToNull(element.getAttributeValue("userAbendCodeVerify"))))
                .setResultSystemAbendCode(Optional.fromNullable(element.getAttributeValue("resultSystemAbendCode")))
                .setResultUserAbendCode(Optional.fromNullable(element.getAttributeValue("resultUserAbendCode")))
                .setResultReturnCode(Optional.fromNullable(element.getAttributeValue("resultReturnCode")))
                .setHaltExecution(Boolean.parseBoolean(element.getAttributeValue("haltExecution")));

        // Coverage is enabled only by a jobcc value of true in any letter case; a missing
        // attribute or any other value disables it, yet the jclstepcc, mainprogramcc, jobnamecc
        // and programtype values above are read regardless.
        if (element.getAttributeValue("jobcc") != null && element.getAttributeValue("jobcc").equalsIgnoreCase("true")) {
            builder.setJobCodeCoverageXpediter(true);
        } else {
            builder.setJobCodeCoverageXpediter(false);
        }

        return builder.build();
    }

    @Override
    public List<IVerificationResult> getVerificationResults(JobComponent component, IPath resultFilePath) {
        List<IVerificationResult> verifications = new ArrayList<IVerificationResult>();
        // A NullLogger is handed to the helper checks, so they produce results without logging
        // output here.
        ILogger logger = new NullLogger();
        // Results are collected in the order return code, system abend code, user abend code; a
        // check that yields nothing adds no entry, so the list may be empty.
        Optional<VerificationResult> verification1 = JobComponentHelper.verifyReturnCode(component, logger);
        if (verification1.isPresent()) {
            verifications.add(verification1.get());
        }
        Optional<VerificationResult> verification2 = JobComponentHelper.verifySystemAbendCode(component, logger);
        if (verification2.isPresent()) {
            verifications.add(verification2.get());
        }
        Optional<VerificationResult> verification3 = JobComponentHelper.verifyUserAbendCode(component, logger);
        if (verification3.isPresent()) {
            verifications.add(verification3.get());
        }
        return verifications;
    }

    @Override
    public String getLabel(JobComponent component) {
        // The component's name is appended after the base label with a colon and space, so two Job
        // components are told apart by their name attribute.
        return super.getLabel(component) + ": " + component.getName();
    }

}
