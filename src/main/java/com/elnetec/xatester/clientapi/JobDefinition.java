package com.elnetec.xatester.clientapi;

/**
 * POJO used to read a job definition (JCL script) from the XaTester Repository Server
 */
public class JobDefinition {

	/**
	 * Holds only the script text; the caller pairs it with the id it asked for.
	 */
	private String script;

	public String getScript() {
		return script;
	}
}
