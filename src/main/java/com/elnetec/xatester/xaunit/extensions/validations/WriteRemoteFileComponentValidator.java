/*
 * Checks a write-remote-file component statically: allocation sizes, dataset-type rules, placement
 * by volume or unit name, and the records to be written against the named Structure. Records come
 * either inline on the component or from a referenceable element found by id through a visitor
 * over the scenario AST, and both paths check each record with MDataVerifier.checkConform. Every
 * check adds its own error, so one call can report many problems. Errors from the attribute checks
 * carry no line number.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ReferencableWIthSubscriptsVisitor;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.data.MDataVerifier.Problem;
import com.elnetec.xatester.xaunit.extensions.WriteRemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.WriteRemoteFileComponent.DatasetType;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.util.XaUnitUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class WriteRemoteFileComponentValidator implements IXaComponentValidator<WriteRemoteFileComponent> {

	public List<ValidationError> validate(WriteRemoteFileComponent component, IXaUnit unit) {
		List<ValidationError> errors = new ArrayList<>();
		// Each numeric attribute must be at least 1; zero or a negative value adds its own error.
		if (component.getRecordLength() < 1) {
			errors.add(new ValidationError("Record length must be >0", component));
		}
		if (component.getBlockSize() < 1) {
			errors.add(new ValidationError("Block size must be >0", component));
		}
		if (component.getPrimaryAllocation() < 1) {
			errors.add(new ValidationError("Primary allocation number must be >0", component));
		}
		if (component.getSecondaryAllocation() < 1) {
			errors.add(new ValidationError("Secondary allocation number must be >0", component));
		}
		// A directory block count above zero is allowed only for PDS or LIBRARY; zero passes for
		// any dataset type.
		if ((component.getDirectoryBlockCount() > 0)
				&& ((component.getDatasetType() != DatasetType.PDS) && component.getDatasetType() != DatasetType.LIBRARY)) {
			errors.add(new ValidationError("Directory block count can only be set for dataset type equal PDS or LIBRARY", component));
		}
		if (component.getRecordLength() < 1) {
			errors.add(new ValidationError("Record length must be >0", component));
		}
		// Together with the next check this requires exactly one of volume name and unit name:
		// neither gives this error, both give the next one.
		if (Strings.isNullOrEmpty(component.getVolumnName()) && Strings.isNullOrEmpty(component.getUnitName())) {
			errors.add(new ValidationError("Volume or Unit/Device/Group name must be specified", component));
		}
		if (!Strings.isNullOrEmpty(component.getUnitName()) && !Strings.isNullOrEmpty(component.getVolumnName())) {
			errors.add(new ValidationError("One one of Volume or Unit/Device/Group name can be specified", component));
		}
		if(Strings.isNullOrEmpty(component.getmDataDefinitionName())) {
			errors.add(new ValidationError("Structure name for a record layout must be specified", component));
		}
		// The lookup also runs for an empty name, so the else branch below is reached both when
		// the name is empty and when the definition was found; the record checks therefore test
		// isPresent again.
		Optional<MDataContainer> mDataDefinition = XaUnitUtil.getMDataDefinition(component.getmDataDefinitionName(), unit);
		if(!Strings.isNullOrEmpty(component.getmDataDefinitionName()) && !mDataDefinition.isPresent()) {
			errors.add(new ValidationError("WriteRemoteFile references a Structure that is not defined at the test scenario. Name:"+component.getmDataDefinitionName(), component, component.getLineNumber()));
		} else {
			if(!component.getReferencedId().isPresent()) { //records are provided as part of the component
				if(mDataDefinition.isPresent()) {
					for(IDataContainer container: component.getRecords()) {
						// Each inline record container is checked on its own, and a problem is
						// reported at its own line with the offending container attached.
						Optional<Problem> problem = MDataVerifier.checkConform(mDataDefinition.get(), container);
						if(problem.isPresent()) {
							errors.add(new ValidationError(problem.get().getMessage(), component, problem.get().getLineNumber(), container));
						}
					}
				}
			} else { //records are provided by a referenced test data
				ReferencableWIthSubscriptsVisitor visitor = new ReferencableWIthSubscriptsVisitor(component);
				// The whole AST is visited before the visitor is asked for the id; an absent
				// result produces the not-exist error below.
				unit.getAST().accept(visitor);
				if(!visitor.getReferenceable(component.getReferencedId().get()).isPresent()) {
					errors.add(new ValidationError("The referenced id: " + component.getReferencedId().get() + " does not exist in the Test Scenario before the component", component, component.getLineNumber()));
				} else {
					IXaReferencable referenceable = visitor.getReferenceable(component.getReferencedId().get()).get();
					// The registry supplies the factory that can pull data out of this kind of
					// referenceable element.
					Optional<IXaComponentFactory<IXaReferencable>> factory = XaComponentRegistry.getInstance().getFactory(referenceable);
					Optional<IDataContainer> referencableData = factory.get().getReferencableData(unit, referenceable);
					if(referencableData.isPresent()) {
						IDataContainer container = referencableData.get();
						if(mDataDefinition.isPresent()) {
							// Each direct child of the referenced data counts as one record: its
							// children are wrapped in a new DataContainer and checked, and each
							// record that does not conform adds an error at the component's line.
							for(IDataItem item: container.getDataChildren()) {
								//children of this container correspond essentially to records
								Optional<Problem> problem = MDataVerifier.checkConform(mDataDefinition.get(), DataContainer.create(item.getDataChildren()));
								if(problem.isPresent()) {
									errors.add(new ValidationError("The data from the referenced id does not conform to the Structure definition. " +problem.get().getMessage(), component, component.getLineNumber()));
								}
							}
						}
					} else {
						// This error is added whenever the reference yields no data, even when no
						// Structure was found to check it against.
						errors.add(new ValidationError("The referenced id: " + component.getReferencedId().get() + " does not contain any data", component, component.getLineNumber()));
					}
				}
			}
		}
		return errors;
	}

}
