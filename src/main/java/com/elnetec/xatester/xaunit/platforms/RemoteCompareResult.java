/*
 * Holds the outcome of one remote comparison: actual and expected values, their DSNs and a result
 * string, all fixed at construction. Only the message can change later.
 */
package com.elnetec.xatester.xaunit.platforms;

public class RemoteCompareResult {

	String actual;
	String expected;
	String result;
	String actualDsn;
	String expectedDsn;
	String message;

	/**
	 * Leaves message null, so getMessage returns null until setMessage is called.
	 */
	public RemoteCompareResult(String actual, String expected, String actualDsn, String expectedDsn, String result) {
		super();
		this.actual = actual;
		this.expected = expected;
		this.actualDsn = actualDsn;
		this.expectedDsn = expectedDsn;
		this.result = result;
	}

	public String getActual() {
		return actual;
	}

	public String getExpected() {
		return expected;
	}

	public String getActualDsn() {
		return actualDsn;
	}

	public String getExpectedDsn() {
		return expectedDsn;
	}

	public String getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
