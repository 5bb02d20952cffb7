/*
 * Checks a data store element against three independent rules, each of which adds its own error,
 * so one element can yield several. It needs a referenced ID. It needs a file path that, resolved
 * against the unit's own folder, ends in .xml and lies in an existing directory. Its ID must also
 * be among those a ReferencableWIthSubscriptsVisitor collects while walking the unit's AST.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ReferencableWIthSubscriptsVisitor;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.DataStoreComponent;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class DataStoreComponentValidator implements IXaComponentValidator<DataStoreComponent> {

	@Override
	public List<ValidationError> validate(DataStoreComponent t, IXaUnit xaUnit) {
		List<ValidationError> validationErrors = new ArrayList<>();
		if (Strings.isNullOrEmpty(t.getReferencedId())) {
			validationErrors.add(new ValidationError("A referencedId must be defined", t, t.getLineNumber()));
		}
		if (!t.getFilePath().isPresent()) {
			validationErrors.add(new ValidationError("File path must be defined", t, t.getLineNumber()));
		} else {
			// The element's path is relative to the unit file. For a unit at tests/a.xaunit and a
			// path out/d.xml, dropping the last segment and appending gives tests/out/d.xml. The
			// unit's own path is read with get(), so the unit must have one here.
			IPath demandedPath = xaUnit.getFilePath().get().removeLastSegments(1).append(t.getFilePath().get());
			// Putting the constant first means a path with no extension, whose getFileExtension is
			// null, fails the check rather than throwing.
			if (!"xml".equalsIgnoreCase(demandedPath.getFileExtension())) {
				validationErrors.add(new ValidationError(
						"File path must point to an XML file: " + demandedPath.toString(), t, t.getLineNumber()));
			} else if (!demandedPath.removeLastSegments(1).toFile().exists()) {
				validationErrors.add(new ValidationError(
						"Parent directory to file path does not exist: " + demandedPath.toString(), t, t.getLineNumber()));
			}
		}
		ReferencableWIthSubscriptsVisitor referencable = new ReferencableWIthSubscriptsVisitor(xaUnit.getFilePath(),
				Optional.of(t));
		xaUnit.getAST().accept(referencable);
		// Unlike the other checks, this lookup is not skipped when the referenced ID is null or
		// empty.
		if (!referencable.getIds().contains(t.getReferencedId())) {
			validationErrors.add(new ValidationError("The refererenced ID:" + t.getReferencedId()
					+ " does not exist prior to the DataStore element", t, t.getLineNumber()));
		}
		return validationErrors;
	}
}
