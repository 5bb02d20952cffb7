/*
 * Collects generated Java source as a package name, a set of import class names and an ordered
 * list of body lines, then renders them as text. Callers fill a Builder line by line, appending to
 * or indenting lines as they go, and then call build. The resulting JavaCode keeps the builder's
 * own list and set, not copies, so builder calls made after build still show in it. Imports live
 * in a HashSet, so their output order is not fixed and an import added twice appears once.
 */
package com.elnetec.xatester.xaunit.parsers;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class JavaCode {

	public static final String INDENT = "  ";

	/**
	 * Each level adds two more spaces, so INDENT4 is eight spaces.
	 */
	public static final String INDENT2 = INDENT + INDENT;
	public static final String INDENT3 = INDENT2 + INDENT;
	public static final String INDENT4 = INDENT3 + INDENT;

	public static class Builder {

		private final List<String> lines = new ArrayList<>();

		private final Set<String> imports = new HashSet<>();

		private String packageName;

		public Builder addLine(String line) {
			lines.add(line);
			return this;
		}

		public Builder setPackageName(String name) {
			this.packageName = name;
			return this;
		}

		/**
		 * Needs at least one line already added; on an empty list lines.get(-1) throws
		 * IndexOutOfBoundsException.
		 */
		public Builder appendToLastLine(String text) {
			String newText = lines.get(lines.size() - 1) + text;
			lines.set(lines.size() - 1, newText);
			return this;
		}

		/**
		 * A null or empty indent adds the lines unchanged; otherwise each line gets the indent as
		 * a prefix, so indent INDENT2 and line "x" give "    x" with four leading spaces.
		 */
		public Builder addLines(List<String> lines, String indent) {
			if (!Strings.isNullOrEmpty(indent)) {
				for (String string : lines) {
					addLine(indent, string);
				}
				return this;
			} else {
				this.lines.addAll(lines);
				return this;
			}
		}

		public Builder addImports(Set<String> imports) {
			this.imports.addAll(imports);
			return this;
		}

		public Builder addLine(String part1, String... rest) {
			StringBuilder b = new StringBuilder(part1);
			for (String string : rest) {
				b.append(string);
			}
			lines.add(b.toString());
			return this;
		}

		public Builder addImport(String importClass) {
			imports.add(importClass);
			return this;
		}

		public JavaCode build() {
			return new JavaCode(this);
		}

	}

	private final List<String> lines;
	private final Set<String> imports;
	private final String packageName;

	private JavaCode(Builder builder) {
		this.lines = builder.lines;
		this.imports = builder.imports;
		this.packageName = builder.packageName;
	}

	public List<String> getLines() {
		return this.lines;
	}

	/**
	 * Unlike toString, starts with a package declaration and a blank line when a package name is
	 * set, and leaves two blank lines after the imports.
	 */
	public String getAllLines() {
		StringBuilder b = new StringBuilder();
		if (!Strings.isNullOrEmpty(packageName)) {
			b.append("package ").append(packageName).append(";").append(IOUtils.LINE_SEPARATOR).append(IOUtils.LINE_SEPARATOR);
		}
		for (String importClass : imports) {
			b.append("import ").append(importClass).append(";").append(IOUtils.LINE_SEPARATOR);
		}
		b.append(IOUtils.LINE_SEPARATOR);
		b.append(IOUtils.LINE_SEPARATOR);
		for (String line : getLines()) {
			b.append(line).append(IOUtils.LINE_SEPARATOR);
		}
		return b.toString();
	}

	public String firstLine() {
		return lines.get(0);
	}

	/**
	 * Takes a zero-based start index and returns a live view of the remaining lines, so with five
	 * lines getLinesFromLine(2) gives the last three.
	 */
	public List<String> getLinesFromLine(int lineNumber) {
		return lines.subList(lineNumber, lines.size());
	}

	public Set<String> getImports() {
		return this.imports;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (String import1 : imports) {
			b.append("import ").append(import1).append(";").append(IOUtils.LINE_SEPARATOR);
		}
		b.append(IOUtils.LINE_SEPARATOR);
		for (String line : lines) {
			b.append(line).append(IOUtils.LINE_SEPARATOR);
		}
		return b.toString();
	}

}
