/*
 * Converts COBOL component test steps between COMPONENTComponent objects and JDOM Component
 * elements, and derives labels and post-run verification results for them. serialize writes scalar
 * settings as attributes and nested Data, Subcomponents, Setup, Ddn2Dsns, Verify and SQLSelect
 * children. parse reads the same layout back through a COMPONENTComponent.Builder, treating
 * missing boolean attributes as false and missing nested parts as absent. Nested verify and
 * post-SQL steps go to fresh VerifyRemoteFileComponentFactory and SQLSelectComponentFactory
 * instances, and data items go to DataItemSerializer and DataItemParser. create starts a new step
 * from component metadata filled with sample data.
 */
package com.elnetec.xatester.xaunit.extensions.factories;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.builders.IComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemParser;
import com.elnetec.xatester.xaunit.data.DataItemSerializer;
import com.elnetec.xatester.xaunit.data.FieldRule;
import com.elnetec.xatester.xaunit.data.IFieldRule;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.data.MockupSelectionRule;
import com.elnetec.xatester.xaunit.data.Setup;
import com.elnetec.xatester.xaunit.data.SnapshotRestoreData;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.extensions.COMPONENTComponent;
import com.elnetec.xatester.xaunit.extensions.COMPONENTComponentInterpreter;
import com.elnetec.xatester.xaunit.extensions.VerifyRemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.validations.ComponentComponentValidator;
import com.elnetec.xatester.xaunit.extensions.validations.IXaComponentValidator;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.jdom2.CDATA;
import org.jdom2.Element;

public class COMPONENTComponentFactory extends  AbstractComponentFactory<COMPONENTComponent>{
	
	/**
	 * One validator instance is shared by all instances of this factory and returned by
	 * getValidator.
	 */
	public static final ComponentComponentValidator VALIDATOR = new ComponentComponentValidator();
	
	@Override
	public IComponentBuilder<COMPONENTComponent> createBuilder() {
		return COMPONENTComponent.createBuilder();
	}
	
	@Override
	public IXaComponentValidator<COMPONENTComponent> getValidator() {
		return VALIDATOR;
	}
	
	@Override
	public Element serialize(COMPONENTComponent module) {
		Element element = new Element("Component", ParserContants.DEFAULT_NAMESPACE);
		// Optional values are written only when present, and parse turns a missing id or abend
		// back into an absent Optional.
		if(module.getId().isPresent()){
			element.setAttribute("id", module.getId().get());
		}
		if(!Strings.isNullOrEmpty(module.getLabel())){
			element.setAttribute("label", module.getLabel());
		}
		
		element.setAttribute("moduleName", module.getModuleName());
		// Only true is written; parse maps a missing attribute to false through
		// Boolean.parseBoolean, so the flag still round-trips.
		if(module.isHaltExecution()){
			element.setAttribute("haltExecution", Boolean.toString(module.isHaltExecution()));
		}
		if(module.getJobName().isPresent()){
			element.setAttribute("jobName", module.getJobName().get());
		}
		
		if(module.getProgramExitVerify().isPresent()){
			element.setAttribute("programExitVerify", module.getProgramExitVerify().get());
		}
		// A programExit of -1 is not written; any other value, e.g. 8, becomes programExit="8".
		if(module.getProgramExit()!=-1){
			element.setAttribute("programExit", Integer.toString(module.getProgramExit()));
		}	
		if(module.isExpectAbend()){
			element.setAttribute("expectAbend", Boolean.toString(module.isExpectAbend()));
		}
		if(module.getAbend().isPresent()){
			element.setAttribute("abend", module.getAbend().get());
		}
		// rollback is always written, even when false.
		element.setAttribute("rollback", Boolean.toString(module.isRollback()));
		// The Data child is added even when there is no referencable data, so the output always
		// contains a Data element, possibly empty.
		Element data = new Element("Data", ParserContants.DEFAULT_NAMESPACE);
		element.addContent(data);
		if(module.getReferencableData().isPresent()){
			for(IDataItem item : module.getReferencableData().get().getDataChildren()){
				data.addContent(DataItemSerializer.serialize(item));
			}
		}	
		
		if(!Strings.isNullOrEmpty(module.getDescription())){
			element.setAttribute("description", module.getDescription());
		}
		
		// Selection rules are written only inside this block, so they reach the output only when
		// at least one mockup exists; calltype stores the static/dynamic flag.
		if(module.getMockups().size()>0){
			Element subEl = new Element("Subcomponents", ParserContants.DEFAULT_NAMESPACE);
			subEl.setAttribute("calltype", module.isContainsStaticSubmodule() ? "static" : "dynamic");
			element.addContent(subEl);
			
			for(Mockup mockup : module.getMockups()){
				Element mockEl = new Element("Mockup", ParserContants.DEFAULT_NAMESPACE);
				subEl.addContent(mockEl);
				mockEl.setAttribute("moduleName",  mockup.getComponentName());
				// parse prefers repositoryId when both it and path are present, and drops a mockup
				// that has neither.
				if(mockup.getRepositoryId().isPresent()){
					mockEl.setAttribute("repositoryId", mockup.getRepositoryId().get());
				}
				if(mockup.getFilePath().isPresent()){
					mockEl.setAttribute("path",mockup.getFilePath().get().toString());
				}
			}
			for(MockupSelectionRule rule : module.getMockupSelectionRules()){
				Element mockEl = new Element("SelectionRule", ParserContants.DEFAULT_NAMESPACE);
				mockEl.setAttribute("mockupId",  rule.getMockupId());
				mockEl.setAttribute("moduleName",  rule.getModuleName());
				if(rule.isDefaultMockup()){
					mockEl.setAttribute("default",  "true");
				}
				subEl.addContent(mockEl);
				for(FieldRule fieldRule : rule.getFieldRules()){
					Element fieldEl = new Element("FieldRule", ParserContants.DEFAULT_NAMESPACE);
					mockEl.addContent(fieldEl);
					fieldEl.setAttribute("path",  fieldRule.getDataPath());
					// The operator is stored by enum constant name, so parse can restore it with
					// OperatorType.valueOf.
					fieldEl.setAttribute("operator",  fieldRule.getOperator().name());
					fieldEl.setAttribute("value",  fieldRule.getValue());
				}
			}
		}
		
		if(module.getSetup().isPresent()){
			Setup setup = module.getSetup().get();
			Element subEl = new Element("Setup", ParserContants.DEFAULT_NAMESPACE);
			if(setup.getId().isPresent()){
				subEl.setAttribute("id", setup.getId().get());
			}
			if(!Strings.isNullOrEmpty(setup.getContent())){
				// Setup script text is wrapped in CDATA so markup characters in it stay plain
				// text.
				subEl.addContent(new Element("Content",  ParserContants.DEFAULT_NAMESPACE).addContent(new CDATA(setup.getContent())));
			}
			if(!Strings.isNullOrEmpty(setup.getPreContent())){
				subEl.addContent(new Element("PreContent",  ParserContants.DEFAULT_NAMESPACE).addContent(new CDATA(setup.getPreContent())));
			}
			if(setup.isOverride()){
				subEl.setAttribute("override", Boolean.toString(setup.isOverride()));
			}
			if(setup.getDatasetsToDelete().size()>0){
				// Dataset names are joined with commas, e.g. [A.B, C.D] gives "A.B,C.D", and parse
				// splits on the same comma.
				subEl.addContent(new Element("DatasetsToDelete",  ParserContants.DEFAULT_NAMESPACE).addContent(StringUtils.join(setup.getDatasetsToDelete(),",")));
			}
			element.addContent(subEl);
		}
		
		if(module.getSnapshotData().size()>0){
			Element subEl = new Element("Ddn2Dsns", ParserContants.DEFAULT_NAMESPACE);
			element.addContent(subEl);
			for(SnapshotRestoreData item : module.getSnapshotData()){
				// instanceof is false only for a null entry, so null entries produce no Ddn2Dsn
				// element.
				if(item instanceof SnapshotRestoreData){
					SnapshotRestoreData restore = item;
					Element mockEl = new Element("Ddn2Dsn", ParserContants.DEFAULT_NAMESPACE);
					subEl.addContent(mockEl);
					mockEl.setAttribute("ddn",  restore.getDdName());
					mockEl.setAttribute("dsn",  restore.getDatasetName());
				}
			}
		}
		
		if(module.getVerifyRemoteFileComponents().size()>0){
			Element subEl = new Element("Verify", ParserContants.DEFAULT_NAMESPACE);
			element.addContent(subEl);
			// Each nested verify step is written by VerifyRemoteFileComponentFactory, whose parse
			// reads it back later.
			VerifyRemoteFileComponentFactory f = new VerifyRemoteFileComponentFactory();
			for(VerifyRemoteFileComponent verify : module.getVerifyRemoteFileComponents()){
				subEl.addContent(f.serialize(verify));
			}
		}
		
		if(module.getPostSqlSelect().isPresent()){
			SQLSelectComponentFactory f = new SQLSelectComponentFactory();
			// The post-run SQL select becomes a direct SQLSelect child, and parse finds it under
			// that element name.
			element.addContent(f.serialize(module.getPostSqlSelect().get()));
		}
		return element;
	}

	@Override
	public COMPONENTComponent parse(Element element) throws ParseException {
		// Only the local name is compared, so the element's own namespace is not checked; child
		// lookups below do require ParserContants.DEFAULT_NAMESPACE.
		if(!"Component".equals(element.getName())){
			throw new ParseException("Could not parse element as COBOL component. The element name must be Component", element);
		}
		COMPONENTComponent.Builder builder = COMPONENTComponent.createBuilder();
		builder.setId(Optional.fromNullable(element.getAttributeValue("id")));
		// Boolean.parseBoolean gives false for a missing attribute and for any text other than
		// "true" in any case.
		builder.setRollback(Boolean.parseBoolean(element.getAttributeValue("rollback")));
		builder.setModuleName(element.getAttributeValue("moduleName"));
		builder.setDescription(element.getAttributeValue("description"));
		builder.setJobName(element.getAttributeValue("jobName"));
		builder.setHaltExecution(Boolean.parseBoolean(element.getAttributeValue("haltExecution")));
		builder.setExpectAbend(Boolean.parseBoolean(element.getAttributeValue("expectAbend")));
		builder.setAbend(Optional.fromNullable(element.getAttributeValue("abend")));
		if(!Strings.isNullOrEmpty(element.getAttributeValue("label"))){
			builder.setLabel(element.getAttributeValue("label"));
		}
		if(!Strings.isNullOrEmpty(element.getAttributeValue("programExitVerify"))){
			builder.setProgramExitVerify(element.getAttributeValue("programExitVerify"));
		}
		
		// Integer.parseInt throws NumberFormatException for text such as "8a"; when the attribute
		// is missing or empty, setProgramExit is not called and the builder keeps its own default.
		if(!Strings.isNullOrEmpty(element.getAttributeValue("programExit"))){
			builder.setProgramExit(Integer.parseInt(element.getAttributeValue("programExit")));
		}
		Element submodulesEL = element.getChild("Subcomponents", ParserContants.DEFAULT_NAMESPACE);
		if(submodulesEL!=null){
			// Any calltype other than "static", including a missing one, is read as dynamic.
			boolean containsStaticSub = "static".equals(submodulesEL.getAttributeValue("calltype"));
			builder.setContainsStaticSubmodule(containsStaticSub);
			for(Element mockEl : submodulesEL.getChildren("Mockup", ParserContants.DEFAULT_NAMESPACE)){
				String repositoryId = mockEl.getAttributeValue("repositoryId");
				String path = mockEl.getAttributeValue("path");
				String name = mockEl.getAttributeValue("moduleName");
				if(!Strings.isNullOrEmpty(repositoryId)){
					builder.addMockup(Mockup.createWithRepositoryId(repositoryId, name));
				} else if(!Strings.isNullOrEmpty(path)){
					builder.addMockup(Mockup.createWithPath(new Path(path),name));
				}
			}
			for(Element selectionEl : submodulesEL.getChildren("SelectionRule", ParserContants.DEFAULT_NAMESPACE)){
				MockupSelectionRule rule = new MockupSelectionRule(
						selectionEl.getAttributeValue("mockupId"), 
						selectionEl.getAttributeValue("moduleName"), 
						Boolean.parseBoolean(selectionEl.getAttributeValue("default")));
				for(Element ruleEl : selectionEl.getChildren("FieldRule",ParserContants.DEFAULT_NAMESPACE) ){
					// OperatorType.valueOf needs the exact constant name written by serialize; an
					// unknown name throws IllegalArgumentException and a missing attribute throws
					// NullPointerException.
					FieldRule fRule = new FieldRule(ruleEl.getAttributeValue("path"),
							ruleEl.getAttributeValue("value"),
							IFieldRule.OperatorType.valueOf(ruleEl.getAttributeValue("operator")));
					rule.getFieldRules().add(fRule);
				}
				builder.addMockupSelectionRule(rule);
			}
		}
		
		Element setupEl = element.getChild("Setup", ParserContants.DEFAULT_NAMESPACE);
		if(setupEl!=null){
			// getChildText returns null for an absent child, so missing Content or PreContent is
			// passed to the builder as null.
			builder.setSetupContent(setupEl.getChildText("Content", ParserContants.DEFAULT_NAMESPACE))
			.setSetupPreContent(setupEl.getChildText("PreContent", ParserContants.DEFAULT_NAMESPACE))
			.setSetupId(setupEl.getAttributeValue("id"))
			.setSetupOverride(Boolean.parseBoolean(setupEl.getAttributeValue("override")));
			String datasets =setupEl.getChildText("DatasetsToDelete", ParserContants.DEFAULT_NAMESPACE);
			if( !Strings.isNullOrEmpty(datasets) ){
				// StringUtils.split drops empty tokens, so "A,,B" yields [A, B].
				builder.setSetupDatasetsToDelete(Lists.newArrayList(StringUtils.split(datasets,",")));
			}
		}
		
		Element snapEl = element.getChild("Ddn2Dsns", ParserContants.DEFAULT_NAMESPACE);
		if(snapEl!=null){
			for(Element childEl : snapEl.getChildren("Ddn2Dsn", ParserContants.DEFAULT_NAMESPACE)){
				String ddn = childEl.getAttributeValue("ddn");
				String dsn = childEl.getAttributeValue("dsn");
				builder.addSnapshotData(new SnapshotRestoreData(ddn,dsn));
			}
		}
		
		Element verifyEl = element.getChild("Verify", ParserContants.DEFAULT_NAMESPACE);
		if(verifyEl!=null){
			VerifyRemoteFileComponentFactory f= new VerifyRemoteFileComponentFactory();
			// Every child of Verify is handed to the verify-file parser, whatever its element
			// name.
			for(Element childEl : verifyEl.getChildren( )){
				builder.addVerifyRemoteFile(f.parse(childEl));
			}
		}
		
		Element dataEl = element.getChild("Data", ParserContants.DEFAULT_NAMESPACE);
		if(dataEl!=null){
			for(Element dataChild : dataEl.getChildren()){
				// Each Data child becomes one top-level data item, in document order.
				builder.addData(DataItemParser.parse(dataChild));
			}
		}

		
		Element postSQLEl = element.getChild("SQLSelect",ParserContants.DEFAULT_NAMESPACE);
		if(postSQLEl!=null){
			SQLSelectComponentFactory f = new SQLSelectComponentFactory();
			builder.setPostSqlSelect(Optional.of(f.parse(postSQLEl)));
		}
		
		return builder.build();
	}

	@Override
	public COMPONENTComponent create(MComponentData component,String label) {
		COMPONENTComponent.Builder builder = COMPONENTComponent.createBuilder()
				.setModuleName(component.getName())
				.setLabel(label);
		if(component.getMDataContainer().isPresent()){
			// Fills the new step with sample values generated from the module's data container;
			// without a container the step has no data.
			builder.addData(DataFactory.createSample(component.getMDataContainer().get()).getDataChildren());
		}
		return builder.build();
	}
	
	@Override
	public List<IVerificationResult> getVerificationResults(COMPONENTComponent element,IPath ResultFilePath) {
		List<IVerificationResult> verifications = new ArrayList<>();
		// Collects at most two results: the program-exit check from COMPONENTComponentInterpreter,
		// and an ABEND failure when an abend was expected but none is recorded on the element.
		Optional<VerificationResult> verify = COMPONENTComponentInterpreter.verifyProgramExit(element);
		if(verify.isPresent()){
			verifications.add(verify.get());
		}
		if(element.isExpectAbend() && !element.getAbend().isPresent()){
			verifications.add(new VerificationResult(element, null,null,StringUtils.join(new String[]{"Component " , element.getComponentName() , " was expected to abend but did not"}),IVerificationResult.VerifyType.ABEND));
		}
		return verifications;
	}
	
	@Override
	public String getLabel(COMPONENTComponent item) {
		// Appends the module name to the base label, e.g. factory name "Program" and module
		// "PAYROLL" give "Program: PAYROLL".
		return new StringBuilder()
		.append(super.getLabel(item))
		.append(": ")
		.append(item.getModuleName())
		.toString();
	}
	
	
}
