/*
 * Plain bean describing one field's type. Every field has a getter and a setter, and nothing is
 * checked or derived, so bytes, length, alignment and decimals are stored as given, with no rule
 * tying them together.
 */
package com.elnetec.xatester.clientapi;

/**
 * REST form of a field's data type; the type name is the MDataType.Type name.
 */
public class MDataType {

	/**
	 * Held as a string, so an unknown type name is stored without error.
	 */
	private String type;
	/**
	 * Numbers default to 0, booleans to false and strings to null, so an unset value reads as one
	 * of these rather than failing.
	 */
	private int bytes;
	private int length;
	private int align;
	private int decimals;
	/**
	 * The sign flags and the position are independent: signPosition is free text and stays null
	 * until set, even when signed is true.
	 */
	private boolean signed;
	private boolean signSeparatorPresent;
	private String signPosition;
	private String reference;
	private boolean programAssigned;
	private String codepage;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getBytes() {
		return bytes;
	}

	public void setBytes(int bytes) {
		this.bytes = bytes;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getAlign() {
		return align;
	}

	public void setAlign(int align) {
		this.align = align;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isSignSeparatorPresent() {
		return signSeparatorPresent;
	}

	public void setSignSeparatorPresent(boolean signSeparatorPresent) {
		this.signSeparatorPresent = signSeparatorPresent;
	}

	public String getSignPosition() {
		return signPosition;
	}

	public void setSignPosition(String signPosition) {
		this.signPosition = signPosition;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public boolean isProgramAssigned() {
		return programAssigned;
	}

	public void setProgramAssigned(boolean programAssigned) {
		this.programAssigned = programAssigned;
	}

	public String getCodepage() {
		return codepage;
	}

	public void setCodepage(String codepage) {
		this.codepage = codepage;
	}
}
