package com.elnetec.xatester.xaunit.util;

/**
* Methods for CLI running
*/
public class CLIUtil {
	
	// Check if running via CLI
	// returns true - running CLI
	public static boolean isFTRunningCLI(){
		// Only the exact lowercase string "true" counts; an unset property, "TRUE" or any other
		// value yields false.
		if("true".equals(System.getProperty("elnetec.totaltest.functionaltestcli"))){return true;}
		else{return false;}
	}

}
