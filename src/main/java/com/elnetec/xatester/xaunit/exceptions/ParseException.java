/*
 * Reports a parsing failure, optionally tied to the XML element where it occurred. When the
 * element carries location data, its line number goes into both the message and getLineNumber;
 * otherwise the line number is -1.
 */
package com.elnetec.xatester.xaunit.exceptions;

import com.google.common.base.Optional;

import org.jdom2.Element;
import org.jdom2.located.Located;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ParseException extends Exception {
	private final Optional<Element> element;
	private int lineNumber;
	public ParseException (String message) {
		super(message);
		element = Optional.absent();
		lineNumber = -1;
	}
	
	public ParseException(String message, Element element) {
		super(getMessage(message, element));
		this.element = Optional.of(element);
		if (element instanceof Located) {
			lineNumber = ((Located) element).getLine();
		} else {
			lineNumber = -1;
		}
	}
	
	private static String getMessage(String message, Element element) {
		if (element != null) {
			StringBuilder b = new StringBuilder(message);
			if (element instanceof Located) {
				int lineNumber = ((Located) element).getLine();
				b.append(". Problem occurred in line number: ").append(lineNumber);
			}
			return b.append(". Element:")
				.append(new XMLOutputter(Format.getPrettyFormat()).outputString(element))
				.toString();
		} else {
			return message;
		}
	}

	public ParseException(String message, Element element, Throwable e) {
		super(getMessage(message, element), e);
		this.element = Optional.of(element);
		if (element instanceof Located) {
			lineNumber = ((Located) element).getLine();
		} else {
			lineNumber = -1;
		}
	}

	public Optional<Element> getElement() {
		return element;
	}

	public int getLineNumber() {
		return lineNumber;
	}
}
