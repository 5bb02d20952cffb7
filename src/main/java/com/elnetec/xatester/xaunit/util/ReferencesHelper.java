package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.data.JobDefinition;
import com.elnetec.xatester.xaunit.data.Setup;
import com.elnetec.xatester.xaunit.data.SnapshotRestoreData;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.execution.Reference;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds the JCL reference lists run for a component, combining the component's setup with the
 * references held in the execution context.
 */
public class ReferencesHelper {

	/**
	 * Gets the pre reference from the component and the setup,
	 * respecting the inheritance.
	 * @param component
	 * @param context
	 * @param tag
	 * @return the list of references to execute before this component
	 * @throws IOException 
	 * @throws InvalidContextDataException 
	 */
	public static List<IReference> getPreReferences(IComponent component,
			IExecutionContext context, String tag) throws InvalidContextDataException, IOException {
		// Get the pre references defined for this component
		List<IReference> componentReferences = context.getComponentPreReferences(component.getComponentName());
		context.getLogger();
		List<IReference> references = new ArrayList<IReference>();

		if (component.getSetup().isPresent()) {
			String precontent = component.getSetup().get().getPreContent();
			if (!Strings.isNullOrEmpty(precontent)) {
				references.add(Reference.create(precontent));
			}
			// An override setup replaces the context references entirely, so only the setup
			// pre-content, if any, is returned.
			if (component.getSetup().get().isOverride()) {
				return references;
			}
		}
		// Setup pre-content comes first, so it runs before the inherited component references.
		references.addAll(componentReferences);
		return references;
	}

	/**
	 * Gets the combined JCL
	 * @param references to merge
	 * @return jcl
	 */
	public static Optional<String> calculateReference(List<IReference> references) {
		// An empty list yields absent rather than an empty string, so callers can tell "nothing to
		// run" from empty JCL.
		if (!references.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (IReference iReference : references) {
				// Each reference ends with a line separator, so the result always ends with one
				// and raw JCL lines from different references never join.
				builder.append(iReference.getRawJCL()).append(IOUtils.LINE_SEPARATOR);
			}
			return Optional.of(builder.toString());
		}
		return Optional.absent();
	}

	/**
	 * Gets the reference from the component and the setup,
	 * respecting the inheritance.
	 * @param component
	 * @param context
	 * @param tag
	 * @return the references to execute for the component
	 * @throws IOException 
	 * @throws InvalidContextDataException 
	 */
	public static List<IReference> getReferences(IComponent component,
			IExecutionContext context, String tag) throws InvalidContextDataException, IOException {
		// Get the references defined for this component
		List<IReference> componentReferences = context.getComponentReferences(component.getComponentName());
		context.getLogger();
		List<IReference> references = new ArrayList<IReference>();

		if (component.getSetup().isPresent()) {
			Setup setup = component.getSetup().get();
			// A setup id takes precedence over inline setup content; inline content is used only
			// when no id is given.
			if (setup.getId().isPresent()) {
				Optional<JobDefinition> jobDefinition = context.getJobDefinition(setup.getId().get());
				// A missing job definition is treated as bad context data rather than being
				// skipped, so a wrong id fails the run.
				if (!jobDefinition.isPresent()) {
					throw new InvalidContextDataException("Error in the component definition. "
							+ "The component setup refers to a jobdefinition that does not exist in the execution context"
							+ ", jobDefinition id:" + setup.getId().get());
				}
				references.add(Reference.create(jobDefinition.get().getContent()));
			} else if (!Strings.isNullOrEmpty(setup.getContent())) {
				references.add(Reference.create(setup.getContent()));
			}
			if (setup.isOverride()) {
				return references;
			}
		}
		// When snapshots exist, each context reference is copied with the snapshot dataset names
		// put in place of the DSN of matching DDs.
		if (!component.getSnapshotData().isEmpty()) {
			Set<String> foundDDNames = new HashSet<>();
			for (IReference reference : componentReferences) {
				String raw = reference.getRawJCL();
				for (SnapshotRestoreData snap : component.getSnapshotData()) {
					if (SnapshotUtil.containsDD(raw, snap.getDdName())) {
						// raw is reassigned, so several snapshots can rewrite different DDs of the
						// same reference in turn.
						raw = SnapshotUtil.replaceDSN(raw, snap.getDdName(), snap.getDatasetName());
						foundDDNames.add(snap.getDdName());
					}
				}
				references.add(new Reference(reference.getLabel(), raw, reference.getDatasetNamesToDelete()));
			}
			// Every snapshot DD must appear in at least one reference; otherwise the snapshot
			// could never be restored, so this fails instead.
			for (SnapshotRestoreData snap : component.getSnapshotData()) {
				if (!foundDDNames.contains(snap.getDdName())) {
					throw new InvalidContextDataException(
							StringUtils.join(new String[] { "The snapshot refers to the Data Definition Name: ", //$NON-NLS-1$
									snap.getDdName(), " that is not present in the component references" })); //$NON-NLS-1$
				}
			}
		} else {
			references.addAll(componentReferences);
		}
		return references;
	}
}
