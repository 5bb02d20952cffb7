package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.platforms.IEnvironment.SkeletonType;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;

/**
 * JCL Utilities.
 * 
 */
public class JCLUtil {

	public static final String TTTRUNNER_LIB = "lpar_tttrunner_lib";

	public static boolean hasNoJobcard(String jcl) {
		// Only the first line is checked; a null jcl is treated as empty and so reported as having
		// no job card.
		String firstLine = Strings.nullToEmpty(StringUtils.substringBefore(jcl, "\n")).trim();

		String[] segments = StringUtils.split(firstLine, " ");
		if (segments == null || segments.length < 3) {
			// consider 3 space separated words to represent a jobcard
			// jobname JOB params

			// Line has fewer than three space separated words.
			// JCL doesn't have a jobcard
			return true;
		}
		// A job card needs a first word longer than two characters followed by the literal word
		// JOB.
		boolean hasCard = segments[0].trim().length() > 2 && segments[1].trim().equals("JOB");
		return !hasCard;

	}

	/**
	 * 
	 * Chooses a JCL to be used for execution.
	 * 
	 * @param context
	 *            execution context containing information about the available
	 *            skeleton
	 * @param skeletonType
	 *            type of the JCL Skeleton to choose
	 * @param optionalLocalJCLTemplate
	 *            can be present or absent depending if a skeleton.jcl exists in
	 *            the local directory
	 * @return jcl skeleton content, can be present or absent depending if it has
	 *         been found or not
	 * @throws IOException
	 *             in case it cannot read the local skeleton file.
	 */
	public static Optional<String> jclSkeletonChooser(final IExecutionContext context, SkeletonType skeletonType,
			Optional<IPath> optionalLocalJCLTemplate, ILogger logger, String loggerTag) throws IOException {
		// Priority: a local template file, then the context's skeleton, then the environment's;
		// null if none is found.
		String skeleton = null;

		// A template path that is present but whose file does not exist falls through to the next
		// source.
		if (optionalLocalJCLTemplate.isPresent() && //
				optionalLocalJCLTemplate.get().toFile().exists()) {
			logger.log(loggerTag, Severity.LOG, "Custom JCL skeleton used, since ", skeletonType.name(),
					".jcl exists in the JCL directory: ", optionalLocalJCLTemplate.get().toString());
			skeleton = FileUtils.readFileToString(optionalLocalJCLTemplate.get().toFile());
		} else if (context.getSkeleton(skeletonType).isPresent()) {
			if (context.getSkeletonDirectoryPath().isPresent()) {
				logger.log(loggerTag,
						Severity.LOG,
						"Custom JCL skeleton used from directory selected in execution context: ",
						context.getSkeletonDirectoryPath().get());
			} else {
				logger.log(loggerTag, Severity.LOG, "Custom JCL skeleton used, since ", skeletonType.name(),
						".jcl exists in the JCL directory relative to the execution context directory: ../JCL/");
			}
			skeleton = context.getSkeleton(skeletonType).get();
		} else if (context.getEnvironment().getSkeleton(skeletonType).isPresent()) {
			logger.log(loggerTag, Severity.LOG, "Generic JCL skeleton used from environment/connection");
			skeleton = context.getEnvironment().getSkeleton(skeletonType).get();
		}
		// Wrapped so the caller can tell that no skeleton was found.
		return Optional.fromNullable(skeleton);
	}

	/**
	 * Returns true if given jcl contains a variable with that name.
	 *  
	 */

	public static boolean containsVariable(String jcl, String variableName) {
		return jcl.contains("${" + variableName + "}");
	}

}
