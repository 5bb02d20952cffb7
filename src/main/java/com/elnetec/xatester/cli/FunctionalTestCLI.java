package com.elnetec.xatester.cli;

import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;
import com.elnetec.xatester.cli.internal.Activator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class FunctionalTestCLI implements IApplication
{
	public static final TotalTestLogger logger = TotalTestLoggerFactory.getLogger(FunctionalTestCLI.class);
	private static final String APPLICATION_ARGS = "application.args"; //$NON-NLS-1$
	private static final String ENV_ARGS = "ALL_ARGS"; //$NON-NLS-1$
	
	public static final String DOUBLE_QUOTE = "\"";
	public static final String SHOWARGS = "-SHOWARGS"; //$NON-NLS-1$  
	private boolean showArgs;

	/**
	 * Sets a system property and logs the version before parsing arguments, so both happen even
	 * when no arguments are given.
	 */
	public Object start(IApplicationContext context) throws Exception {
		System.setProperty("elnetec.totaltest.functionaltestcli", "true"); //$NON-NLS-1$ //$NON-NLS-2$ 
		logger.info(""); //$NON-NLS-1$
        String version = String.format("Topaz for Total Test Command Line Interface (CLI) %s", Activator.getVersion()); //$NON-NLS-1$
        logger.info(version);
		String[] args = getCLIArguments(context);
		XaTesterCmd.main(args);
		return null;
	}

	public void stop() {
	}
	
	/**
	 * This method gets the command line arguments in several ways. 
	 * 
	 */
	private String[] getCLIArguments(IApplicationContext context) {
		String[] args = null;
		// Check the environment variable first
		args = getEnvironmentArgs();
		// Use the program arguments if not supplied as environment variables
		if((args == null) && (context != null)) {
			// The ALL_ARGS environment variable takes precedence; the launcher's application.args
			// are read only when that variable is unset.
			args = (String[])context.getArguments().get(APPLICATION_ARGS);
			// Check if the -showargs is supplied
			// In this case the arguments are NOT all properly marked with double quotes so quick and dirty version is used
			if(null != args) {
				String argsAsString = Arrays.toString(args);
				// The whole array is converted to one string for a cheap case-insensitive scan, so
				// -SHOWARGS inside a longer value also turns on logging of every argument.
				if(argsAsString.toUpperCase().contains(SHOWARGS)) {
					for(int idx = 0; idx < args.length; idx++) {
						logger.info("App Arg: " + args[idx]); //$NON-NLS-1$
						if(args[idx].trim().equalsIgnoreCase(SHOWARGS)) {
							// The flag is blanked in place rather than removed, so the array
							// length stays the same and the command still receives an empty string
							// there.
							args[idx] = ""; //$NON-NLS-1$
						}
					}
				}
			}
		}
		return args;
	}
	
	/**
	 * This gets the  environment var args
	 * 
	 * @return String[] args
	 */
	private String[] getEnvironmentArgs() {
		String[] args = null;
		// Check if we are using arguments from getenv. This is preferred over passing in 
		// CLI arguments
		String allArgs = System.getenv(ENV_ARGS);
		if(allArgs != null) {
			// Check if -showargs for debugging
			int posn = allArgs.toUpperCase().indexOf(SHOWARGS);
			if (posn != -1) {
				allArgs = allArgs.trim();
				// The position is recomputed after trimming because leading spaces would shift the
				// index found before the trim.
				posn = allArgs.toUpperCase().indexOf(SHOWARGS);
				showArgs = true;
				logger.info("Env Args: " + allArgs); //$NON-NLS-1$
				// In this case the args are strings are not surrounded by double quotes so quick and dirty version is used
				String p1 = allArgs.substring(0, posn);
				String p2 = allArgs.substring(posn + SHOWARGS.length());
				allArgs = p1 + p2;
			}
			List<String> argList = parseArguments(allArgs);
			args = argList.toArray(new String[argList.size()]);
			// Display the arguments that were parsed if -showargs was supplied
			if(showArgs) {
				for (String arg : args) {
					logger.info("Env Arg: "+arg); //$NON-NLS-1$
				}
			}
		}
		return args;
	}
	
	/**
	 * This parses the environment vars such that each option and each of its values
	 * becomes its own string array element.
	 * 
	 * @param argumentText
	 * @return allArgs A list of options and values that can be used as java type args[]
	 */
	private List<String> parseArguments(String argumentText) {
		List<String> argList = new ArrayList<String>();
		int currentPosition = 0;
		// Stops once the position passes the end of the text; an empty value yields an empty list,
		// so the command gets a zero-length array.
		while(currentPosition != -1 && currentPosition < argumentText.length()) {
			currentPosition = skipSpaces(argumentText, currentPosition);
			// Get an option and its value
			currentPosition = parseArgument(argumentText, currentPosition, argList);
		}
		return argList;
	}

	/**
	 * This skips the extra spaces between arguments
	 * @param currentParsePosition
	 * @return the position of the first non-space character
	 */
	private	int skipSpaces(String argumentText, int currentParsePosition)
	{
		int parsePosition;
		for (parsePosition = currentParsePosition; parsePosition >= 0 && parsePosition < argumentText.length(); parsePosition++)
		{
		    char c = argumentText.charAt(parsePosition);
		    if (c != ' ')
		    {
			break;
		    }
		}
		return parsePosition;
	}

	/**
	 * This takes the environment args and puts them in a list of individual elements
	 * 
	 * @param argumentText
	 * @param currentParsePosition
	 * @param argList
	 * @return currentPosition
	 */
	private int parseArgument(String argumentText, int currentParsePosition, List<String> argList) {
		int currentPosition = currentParsePosition;
		// Anything before the next '-' is skipped, so text outside an option and its value is
		// dropped.
		for(currentPosition = currentParsePosition; currentPosition < argumentText.length(); currentPosition++) {
			char c = argumentText.charAt(currentPosition);
		    if ((c == '-')) { // the argument started
		    	break;
		    }
		}
		int argumentStart = currentPosition;
		// the argument ends at the next space
		int argumentEnd = argumentText.indexOf(' ', argumentStart);
		if (argumentEnd == -1) {
			currentPosition = argumentText.length();
			argList.add(argumentText.substring(argumentStart).trim());
		} else { 
			currentPosition = argumentEnd;
			argList.add(argumentText.substring(argumentStart, argumentEnd).trim());
			String token = null;
			int quotedParameter2Start = currentPosition;
			int valueStart = skipSpaces(argumentText, currentPosition);
			// try to find the next parameter
			int quotedParameter2End = currentPosition;
			// The quote test looks at the first character after the spaces following the option,
			// so in input like -o "a b" the quoted text is kept together without its quotes.
			if (valueStart < argumentText.length() && argumentText.charAt(valueStart) == '\"') {
				quotedParameter2Start = valueStart + 1;
				quotedParameter2End = argumentText.indexOf("\"",quotedParameter2Start);
			} else if (valueStart < argumentText.length() && argumentText.charAt(valueStart) == '\'') {
				quotedParameter2Start = valueStart + 1;
				quotedParameter2End = argumentText.indexOf("'",quotedParameter2Start);
			} else {
				// unquoted parameter, find the next option
				quotedParameter2End = argumentText.indexOf(" -",quotedParameter2Start);
			}

			// Check for the end of the string and run till end
			if (quotedParameter2End == -1 && quotedParameter2End < argumentText.length()) {
				currentPosition = argumentText.length();
				token = argumentText.substring(quotedParameter2Start).trim();
			} else { 
				currentPosition = quotedParameter2End;
				token = argumentText.substring(quotedParameter2Start, quotedParameter2End).trim();
			}
			// Options without a value add no empty element to the list.
			if((token != null) && (token.isEmpty() == false)) {
				argList.add(token);
			}
		}
		return currentPosition;
	}

}
