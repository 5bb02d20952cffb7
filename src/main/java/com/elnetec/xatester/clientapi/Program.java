package com.elnetec.xatester.clientapi;

/**
 * One entry of a program list file (JSON): a program name and its language.
 */
public class Program {

	/**
	 * Both fields have getters only; their values come from the program list file.
	 */
	private String programName;
	private String programLanguage;

	public String getProgramName() {
		return programName;
	}

	public String getProgramLanguage() {
		return programLanguage;
	}
}
