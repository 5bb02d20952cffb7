/*
 * Contract for per-type static checks: each implementation inspects one component kind within its
 * parsed unit and returns the ValidationErrors it finds, or an empty list.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.ast.IXaComponent;

import java.util.List;

public interface IXaComponentValidator<T extends IXaComponent> {

    /**
     * Performs static validation of the component
     */
	List<ValidationError> validate(T component, IXaUnit parseResult);
}
