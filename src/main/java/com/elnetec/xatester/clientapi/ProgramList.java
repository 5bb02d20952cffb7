package com.elnetec.xatester.clientapi;

import java.util.ArrayList;
import java.util.List;

/**
 * A program list file (JSON) holding the programs whose test scenarios are to be run.
 */
public class ProgramList {

	/**
	 * Starts as an empty list and has no setter.
	 */
	private List<Program> programs = new ArrayList<Program>();

	public List<Program> getPrograms() {
		return programs;
	}
}
