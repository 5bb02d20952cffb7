package com.elnetec.xatester.xaunit;

/**
 * Holds the comparison options of one unit; the flag can be changed after construction through the
 * setter.
 */
public class XaUnitOptions implements IXaUnitOptions {

	private boolean caseInsensitiveCompare;

	/**
	 * Constructor
	 *
	 * @param caseInsensitiveCompare whether string values are compared ignoring case
	 */
	public XaUnitOptions(boolean caseInsensitiveCompare) {
		this.caseInsensitiveCompare = caseInsensitiveCompare;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCaseInsensitiveCompare() {
		return caseInsensitiveCompare;
	}

	/**
	 * Sets whether string values are compared ignoring case.
	 */
	public void setCaseInsensitiveCompare(boolean caseInsensitiveCompare) {
		this.caseInsensitiveCompare = caseInsensitiveCompare;
	}

}
