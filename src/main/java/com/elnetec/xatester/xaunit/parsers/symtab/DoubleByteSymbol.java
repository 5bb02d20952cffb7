package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MData;

/**
 * Defines an interface for typeSymbols that need to track encoding types
 * 
 */
public interface DoubleByteSymbol {

	/**
	 * Return the EncodingType to use for data related to this variable.
	 * 
	 * @return encodingType
	 */
	public MData.EncodingType getEncodingType();
}
