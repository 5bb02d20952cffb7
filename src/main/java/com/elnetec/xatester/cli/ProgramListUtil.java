/*
 * Loads a JSON program list from a file with Gson and narrows it to entries whose language is COB,
 * ASM or PLI, ignoring case. The parsed list is the only state, and each query method treats a
 * null parse result as an empty list instead of failing.
 */
package com.elnetec.xatester.cli;

import com.elnetec.xatester.clientapi.Program;
import com.elnetec.xatester.clientapi.ProgramList;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class ProgramListUtil {

	private ProgramList programList;
	
	public ProgramListUtil(IPath programNamesFilePath) throws FileNotFoundException {
		Gson gson = new Gson();
		// The path's string form is opened as a file, so a missing file ends construction with
		// FileNotFoundException.
		JsonReader reader = new JsonReader(new FileReader(programNamesFilePath.toString()));
		programList = gson.fromJson(reader, ProgramList.class);

	}
	
	public List<Program> getPrograms() {
		return programList != null ? programList.getPrograms() : Collections.<Program>emptyList();
	}
	
	/**
	 * getRealPrograms and getProgramNames use the same language filter, so their results line up
	 * one to one and in the same order.
	 */
	public List<Program> getRealPrograms() {
		List<Program> realPrograms = new ArrayList<>();
		if (programList == null) return realPrograms;
		for (Program program : programList.getPrograms()) {
			if (isSupportedLanguage(program.getProgramLanguage())) {
				realPrograms.add(program);
			}
		}
		return realPrograms;
	}
	
	public List<String> getProgramNames() {
		List<String> programNamesList = new ArrayList<>();
		if (programList == null) return programNamesList;
		for (Program program : programList.getPrograms()) {
			if (isSupportedLanguage(program.getProgramLanguage())) {
				programNamesList.add(program.getProgramName());
			}
		}
		return programNamesList;
	}
	
	protected static boolean isSupportedLanguage(String language) {
		// For example, "cob" and "Pli" pass, while "C" or "JAVA" return false.
		if (!(language.equalsIgnoreCase("COB")) && !(language.equalsIgnoreCase("ASM")) && !(language.equalsIgnoreCase("PLI"))){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		  return false;
		}
		return true;
	}
}
