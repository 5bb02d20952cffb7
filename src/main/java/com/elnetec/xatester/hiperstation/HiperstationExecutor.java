package com.elnetec.xatester.hiperstation;

import com.elnetec.xatester.xaunit.execution.IExecutionContext;

/**
 * Hiperstation executor that always reports "OK".
 *
 */
public class HiperstationExecutor {
	
	/**
	 * Ignores both arguments and never contacts a host.
	 */
	public static String execute(IExecutionContext context, final String datasetName) {
	
		return "OK";
	}
	
}
