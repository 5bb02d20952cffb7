/*
 * Carries parser diagnostics as an Eclipse IStatus tree whose own severity, code, message,
 * exception and source line mirror the most severe child added so far. Problems are added through
 * addInfo, addWarning, addError or addChild, each returning this for chaining. They are read back
 * through getChildren, optionally filtered by code, or printed as an indented table. The codes are
 * distinct powers of two, yet filtering compares them exactly rather than as a mask.
 */
package com.elnetec.xatester.xaunit.parsers.common;

import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * The status of parsers.
 *
 */
public class ParserStatus implements IStatus {
	public final static String PLUG_IN_ID = "com.elnetec.xatester.xaunit.parsers";

	public static final int NO_COMPONENTS = 1;
	public static final int IO_PROBLEM = 2;
	public static final int FILE_PROBLEM = 4;
	public static final int SYNTAX_PROBLEM = 8;
	public static final int DEFINE_SYMBOL_PROBLEM = 16;
	public static final int DEFINE_ALIAS_PROBLEM = 32;
	public static final int RESOLVE_PROBLEM = 64;
	public static final int EVALUATE_PROBLEM = 128;
	public static final int MISSING_FILE = 256;
	public static final int CLONE_PROBLEM = 512;
	public static final int NOT_IMPLEMENTED = 1024;
	public static final int POINTER_FOUND = 2048;
	
	private int code;
	private int severity;
	private String message;
	private Throwable exception;
	private final List<IStatus> children;
	private SourceLine sourceLine;

	public ParserStatus() {
		this.severity = OK;
		this.message = "";
		this.children = new ArrayList<>();
	}
	
	public ParserStatus(
			int severity, 
			String message, 
			int code,
			SourceLine sourceLine) {
		this.severity = severity;
		this.message = message;
		this.children = new ArrayList<>();
		this.code = code;
		this.sourceLine = sourceLine;
	}
	
	public ParserStatus(
			Exception exception,			
			int code,
			SourceLine sourceLine) {
		// Exception-based statuses are always CANCEL, the highest IStatus severity, so they take
		// over any parent they are added to; the message may be null, which the getters turn into
		// an empty string.
		this.severity = CANCEL;
		this.message = exception.getMessage();		
		this.children = new ArrayList<>();
		this.code = code;
		this.exception = exception;
		this.sourceLine = sourceLine;			
	}
	
	public ParserStatus addInfo(String message, int code, SourceLine sourceLine) {
		addChild(new ParserStatus(INFO, message, code, sourceLine));
		return this;
	}

	public ParserStatus addWarning(String message, int code, SourceLine sourceLine) {		
		addChild(new ParserStatus(WARNING, message, code, sourceLine));
		return this;
	}
	
	public ParserStatus addError(String message, int code, SourceLine sourceLine) {
		addChild(new ParserStatus(ERROR, message, code, sourceLine));
		return this;
	}
	
	public ParserStatus addChild(IStatus child) {
		// A child that has children of its own is flattened: its children are copied in and the
		// child itself is not kept, though its severity still takes part in the comparison below.
		if (child.isMultiStatus()) {
			children.addAll(Arrays.asList(child.getChildren()));
		} else {
			// OK leaf statuses carry nothing to report and are dropped without touching this
			// status.
			if (child.isOK())
				return this;
			children.add(child);
		}
		// Only a strictly greater severity wins, so among equals the first one added keeps the
		// summary: after a WARNING, a second WARNING changes nothing, but an ERROR replaces code,
		// message and exception. A child that is not a ParserStatus leaves the previous source
		// line in place.
		if (getSeverity() < child.getSeverity()) {
			severity = child.getSeverity();
			code = child.getCode();		
			message = child.getMessage();
			exception = child.getException();
			if (child instanceof ParserStatus) {
				sourceLine = ((ParserStatus)child).getSourceLine();				
			}
		}
		return this;
	}
	
	@Override
	public IStatus[] getChildren() {
		return children.toArray(new IStatus[children.size()]);
	}

	public ParserStatus[] getChildren(Integer... codes) {
		List<Integer> codesList = Arrays.asList(codes);
		ArrayList<IStatus> list = new ArrayList<>();
		for (IStatus iStatus : children) {
			// Matches whole codes only: asking for 8 finds SYNTAX_PROBLEM children, but not a
			// child whose code is 24.
			if (codesList.contains(iStatus.getCode())) {
				list.add(iStatus);
			}
		}
		return list.toArray(new ParserStatus[list.size()]);
	}
	@Override
	public int getSeverity() {
		return severity;
	}

	public String getMessageWithLocation() {
		if (message == null)
			return "";
		String location = getLocation();
		if (location != null)
			return new StringBuilder(message)
			.append(" ")
			.append(location)
			.toString();
		return message;
	}
	@Override
	public String getMessage() {
		if (message == null)
			return "";
		return message;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	public SourceLine getSourceLine() {
		return sourceLine;
	}

	public String getLocation() {
		if (sourceLine == null)
			return null;
		// The stored index is zero-based, so index 41 is reported as "Line: 42".
		return new StringBuilder("File: ")
				.append(sourceLine.getSourceFileName())
				.append(", Line: ")
				.append(sourceLine.getIdx() + 1)
				.append(".")
				.toString();
	}
	
	@Override
	public String getPlugin() {
		return PLUG_IN_ID ;
	}

	@Override
	public boolean isMultiStatus() {
		// Any status with children counts as multi, which is what makes addChild flatten it when
		// it is nested.
		if (children.size() > 0)
			return true;
		return false;
	}

	@Override
	public boolean isOK() {
		if (severity == OK)
			return true;
		return false;
	}

	@Override
	public boolean matches(int severityMask) {
		// This works as a bitmask because the IStatus severities are single bits; OK, being zero,
		// never matches.
		if ((severity & severityMask) > 0)
			return true;	
		return false;
	}
	
	public void print() {
		String msg;
		String pattern = "%-8s %4s %4s %-80s %6s %-32s";
		msg = String.format(
				pattern,
				"Level",
				"Sev.",
				"Code",
				"Message",
				"Line",
				"File");
		System.out.println(msg);
		msg = String.format(
				pattern,
				"--------",
				"----",
				"----",
				"--------------------------------------------------------------------------------",
				"------",
				"--------------------------------");
		System.out.println(msg);
		print(0);		
	}
	
	public void print(int level) {
		int idx = -1;
		String sourceFileName = "";
		// Without a source line the printed line column shows 0, from idx -1 plus one.
		if (getSourceLine() != null) {
			idx = getSourceLine().getIdx();
			sourceFileName = getSourceLine().getSourceFileName();
		}
		String msg = null;
		String pattern = " %4d %4d %-80s %6d %-32s";
		// Level 0 puts the level number at the left of an 8-wide column; levels 1 and 2 shift it
		// right by two per level, and from 3 on it stays at column 6 so the width after it never
		// drops to zero.
		if (level == 0) {
			pattern = new StringBuilder("%02d").append("      ").append(pattern).toString();
			msg = String.format(pattern, 
					level + 1, 
					getSeverity(),
					getCode(), 
					getMessage(),
					idx + 1,
					sourceFileName);
		} else if (level >= 3) {
			pattern = new StringBuilder("      ").append("%02d").append(pattern).toString();
			msg = String.format(pattern, 
					level + 1,
					getSeverity(),
					getCode(), 
					getMessage(),
					idx + 1,
					sourceFileName);
		} else {
			// For level 1 this builds "%2s%02d%4s" before the row pattern, printing two spaces,
			// "02", then four spaces.
			pattern = new StringBuilder("%").append(level * 2).append("s").
					append("%02d").
					append("%").append(6 - level * 2).append("s").
					append(pattern).toString();
			msg = String.format(pattern, "", 
					level + 1,
					"", getSeverity(),
					getCode(), 
					getMessage(),
					idx + 1,
					sourceFileName);			
		}
		System.out.println(msg);				
		for (IStatus iStatus : children) {
			// Only ParserStatus children are printed recursively; any other child gets a one-line
			// notice naming its class.
			if (iStatus instanceof ParserStatus)
				((ParserStatus)iStatus).print(level + 1);
			else
				System.out.println(new StringBuilder("IStatus not instanceof ParserStatus found: ").append(iStatus.getClass().getName()).toString());
		}
	}
}
