/*
 * Requires an SQL update element to carry a non-empty statement. Only that one rule is checked: it
 * gives one error when the statement is null or empty, and an empty list otherwise.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.SQLUpdateComponent;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class SQLUpdateComponentValidator implements IXaComponentValidator<SQLUpdateComponent> {

	@Override
	public List<ValidationError> validate(SQLUpdateComponent t, IXaUnit parseResult) {
		List<ValidationError> errors = new ArrayList<>();
		if (Strings.isNullOrEmpty(t.getStatement())) {
			errors.add(new ValidationError("SQL Updating statement must be defined", t, t.getLineNumber()));
		}
		return errors;
	}
}
