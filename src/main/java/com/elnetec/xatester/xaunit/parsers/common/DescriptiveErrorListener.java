/*
 * Turns each syntax error reported by an ANTLR recognizer into an ERROR child of a shared
 * ParserStatus, tagged with the ANTLR runtime version and the source line where it occurred.
 */
package com.elnetec.xatester.xaunit.parsers.common;

import com.elnetec.xatester.xaunit.parsers.source.SourceFile;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.RuntimeMetaData;

public class DescriptiveErrorListener extends BaseErrorListener {
	private final int offset;
	private final SourceFile sourceFile;
	private final ParserStatus parserStatus;
	
	public DescriptiveErrorListener(int offset, SourceFile sourceFile, ParserStatus parserStatus) {
		this.offset = offset;
		this.sourceFile = sourceFile;
		this.parserStatus = parserStatus;
	}

	@Override
	public void syntaxError(
			Recognizer<?, ?> recognizer,
			Object offendingSymbol, 
			int line, 
			int charPositionInLine,
			String msg, 
			RecognitionException e) {
		parserStatus.addError(
				new StringBuilder("ANTLR v")
						.append(RuntimeMetaData.getRuntimeVersion())
						.append(" - ")
						.append(msg.trim())
						.append(".")
						.toString(), 
				ParserStatus.SYNTAX_PROBLEM, 
				sourceFile.peekSourceLine(offset + line));			
	}
}
