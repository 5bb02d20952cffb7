/*
 * Copies the repository model's MData tree and its types into the REST transfer classes.
 * convert(MData) copies each scalar field, converts the type through the MDataType overload, and
 * recurses into children, so the output tree has the same shape as the input. The type overload
 * copies the common fields and then adds subtype-specific ones by instanceof checks.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.data.MCharacterDataType;
import com.elnetec.xatester.xaunit.data.MNumericDataType;
import com.elnetec.xatester.xaunit.data.MPointerDataType;
import com.google.common.base.Optional;

public class MDataToRestConverter {
	public static MData convert(com.elnetec.xatester.xaunit.data.MData data) {
		MData repo = new MData();
		repo.setCount(data.getCount());
		repo.setMinCount(data.getMinCount());
		repo.setMinLength(data.getMinLength());
		repo.setName(data.getName());
		repo.setType(convert(data.getType()));
		repo.setAreaType(data.getAreaType());
		repo.setUseOneInputField(data.isUseOneInputField());
		repo.setDefaultValue(data.getDefaultValue());
		repo.setDescription(data.getDescription());
		// Maps between the two InOutType enums by constant name, so valueOf throws
		// IllegalArgumentException if the REST enum lacks a constant of the same name.
		repo.setInOutType(MData.InOutType.valueOf(data.getInOutType().name()));
		repo.setEncoding(data.getEncoding());
		repo.setNativeType(data.getNativeType());
		repo.setVariableLengthType(data.getVariableLengthType());
		repo.setReturning(data.isReturning());
		repo.setRedefines(data.getRedefines());
		repo.setBoundaryValues(data.getBoundaryValues());

		// Depth-first recursion: each child becomes a new REST MData appended in source order to
		// the list returned by getChildren().
		for (com.elnetec.xatester.xaunit.data.MData child : data.getChildren()) {
			repo.getChildren().add(convert(child));
		}
		return repo;
	}

	public static MDataType convert(com.elnetec.xatester.xaunit.data.MDataType type) {
		MDataType repo = new MDataType();
		repo.setBytes(type.getBytes());
		repo.setLength(type.getLength());
		repo.setAlign(type.getAlign());
		// The type enum travels as its name string; RestToMDataConverter turns it back with
		// Type.fromString.
		repo.setType(type.getType().name());

		// These checks are not exclusive: a type matching more than one subtype gets each group of
		// fields, and a type matching none keeps only the common fields.
		if (type instanceof MNumericDataType) {
			MNumericDataType numType = (MNumericDataType) type;
			repo.setDecimals(numType.getDecimals());
			repo.setSigned(numType.isSigned());
			repo.setSignSeparatorPresent(numType.isSignSeparatorPresent());
			repo.setSignPosition(numType.getSignPosition().getSerializedSignPosition());
		}
		if (type instanceof MPointerDataType) {
			repo.setReference(((MPointerDataType) type).getReference());
			repo.setProgramAssigned(((MPointerDataType) type).isProgramAssigned());
		}
		if (type instanceof MCharacterDataType) {
			Optional<String> codepage = ((MCharacterDataType) type).getCodepage();
			// An absent Guava Optional becomes a null codepage in the transfer object.
			repo.setCodepage(codepage.isPresent() ? codepage.get() : null);
		}
		return repo;
	}
}
