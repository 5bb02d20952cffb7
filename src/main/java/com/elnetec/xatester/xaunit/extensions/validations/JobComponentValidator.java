/*
 * Enforces the fields a job element needs once code coverage is switched on. A JCL step and a main
 * program are always required, and a coverage job name is also required when the JCL comes from a
 * dataset. With coverage off no rule runs and the list is empty.
 */
package com.elnetec.xatester.xaunit.extensions.validations;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.XaUnitStaticValidator.ValidationError;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.extensions.JobComponent.JobLocation;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class JobComponentValidator implements IXaComponentValidator<JobComponent> {

	@Override
	public List<ValidationError> validate(JobComponent t, IXaUnit parseResult) {
		List<ValidationError> errors = new ArrayList<>();
		if (t.isJobCodeCoverageXpediter()) {
			if (Strings.isNullOrEmpty(t.getjCLStep())) {
				errors.add(new ValidationError("JCL step must be defined when code covarage is activated", t,
						t.getLineNumber()));
			}
			if (Strings.isNullOrEmpty(t.getMainProgram())) {
				errors.add(new ValidationError("Main program must be defined when code covarage is activated", t,
						t.getLineNumber()));
			}
			// Other job locations skip the job-name rule, so an empty name passes for them.
			if(t.getJobLocation() == JobLocation.DATASET && Strings.isNullOrEmpty(t.getJobNameCC())){
				errors.add(new ValidationError("Job name must be defined when code covarage is activated and JCL in dataset", t,
						t.getLineNumber()));
			}
		}
		return errors;
	}
}
