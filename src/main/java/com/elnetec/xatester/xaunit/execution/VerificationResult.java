/*
 * Immutable record of one verification outcome: the component checked, the actual and expected
 * data items, a message, optional details and a VerifyType. getDetailedMessage and toString turn
 * it into text for reporting. The detailed message locates items by their data paths, while
 * toString shows their values and line numbers.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.data.DataItemUtil;
import com.elnetec.xatester.xaunit.data.DataPathConstructor;
import com.google.common.base.Preconditions;

public class VerificationResult implements IVerificationResult {

    // verification originator
    private final IDataItem expected;
	private final IDataItem actual;

    // verification result
    private final String message;
    private final String details;
    private final IXaComponent component;
    private final VerifyType type;

	public VerificationResult(IXaComponent component, IDataItem actual, IDataItem expected, String message, VerifyType type) {
		// Passes null details, so the detailed message has no details section.
		this(component, actual, expected, message, null, type);
	}
	
	public VerificationResult(IXaComponent component, IDataItem actual, IDataItem expected, String message, String details, VerifyType type) {
		// Only the message is required. The component, both items, details and type may all be
		// null.
		Preconditions.checkArgument(message != null, "message cannont be null");
		this.component = component;
		this.expected = expected;
		this.actual = actual;
		this.message = message.trim();
		this.details = details;
		this.type = type;
	}
	
	@Override
	public VerifyType getVerifyType() {
		return type;
	}
	
	@Override
	public IDataItem getExpected() {
		return this.expected;
	}

	@Override
	public IXaComponent getComponent() {
		return this.component;
	}

	@Override
	public IDataItem getActual() {
		return this.actual;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	/**
	 * Appends the message, then the details between newlines, then the actual and expected paths.
	 * The final trim drops a trailing newline: message "X" with details "d" and no items gives
	 * "X\nd".
	 */
	@Override
	public String getDetailedMessage() {
		StringBuilder b = new StringBuilder();

		if (this.message != null) {
			b.append(this.message);
		}

		if (this.details != null) {
			b.append("\n").append(this.details).append("\n");
		}

		if (this.actual != null) {
			b.append(". ").append("Actual item path: ").append(DataPathConstructor.constructPath(this.actual));
		}

		if (this.expected != null) {
			b.append(". ").append("Expected item path: ").append(DataPathConstructor.constructPath(this.expected));
		}

		return b.toString().trim();
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("VerificationResult : ");
		if(this.message != null) {
			b.append(this.message);
		}

		if(this.actual != null) {
			// A line number of -1 means none is known, so the line part is left out.
			if(this.actual.getLineNumber() != -1) {
				b.append(" line:").append(this.actual.getLineNumber());
			}
			// Shows the scalar value when present, otherwise the rendered child items.
			b.append(". Actual value:")
						.append(this.actual.getValue().isPresent() 
								? this.actual.getValue().get() 
								: DataItemUtil.toString(this.actual.getDataChildren()));
		}

		if(this.expected != null) {
			b.append(". Expected value:")
						.append(this.expected.getValue().isPresent() 
								? this.expected.getValue().get() 
								: DataItemUtil.toString(this.expected.getDataChildren()));
		}
		
		return b.toString();
	}
}
