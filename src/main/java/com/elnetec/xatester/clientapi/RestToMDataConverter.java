/*
 * Builds the repository model's component data from the REST transfer classes, the reverse of
 * MDataToRestConverter. The component overload adds each converted input item in order. The MData
 * overload copies fields onto a builder and recurses into children. The type overload maps the
 * type string back to the enum. Each overload throws IllegalArgumentException on null input.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataTypeFactory;
import com.elnetec.xatester.xaunit.data.MStructureDataType;
import com.google.common.base.Preconditions;

public class RestToMDataConverter {
	public static com.elnetec.xatester.xaunit.data.MComponentData convert(MComponentData data) {
		Preconditions.checkArgument(data != null, "data cannot be null");

		com.elnetec.xatester.xaunit.data.MComponentData.Builder builder = com.elnetec.xatester.xaunit.data.MComponentData
				.createBuilder().setName(data.getName()).setType(data.getType());

		// Only getInputItems() is converted; items are added in list order through addInputOutput.
		for (MData mData : data.getInputItems()) {
			builder.addInputOutput(convert(mData));
		}
		return builder.build();
	}

	protected static com.elnetec.xatester.xaunit.data.MData convert(MData data) {
		Preconditions.checkArgument(data != null, "data cannot be null");
		com.elnetec.xatester.xaunit.data.MData.Builder builder = MDataFactory.createBuilder(data.getName());
		builder.setCount(data.getCount())
		.setMinCount(data.getMinCount())
		.setMinLength(data.getMinLength())
		.setName(data.getName())
		.setType(convert(data.getType()))
		.setAreaType(data.getAreaType())
		.setUseOneInputField(data.isUseOneInputField())
		.setMinCount(data.getMinCount())
		.setDefaultValue(data.getDefaultValue())
		.setDescription(data.getDescription())
		.setEncoding(data.getEncoding())
		.setNativeType(data.getNativeType())
		.setVariableLengthType(data.getVariableLengthType())
		.setReturning(data.isReturning())
		.setRedefines(data.getRedefines())
		.setBoundaryValues(data.getBoundaryValues())
		.setInOutType(com.elnetec.xatester.xaunit.data.MData.InOutType.fromString(data.getInOutType().name()));

		// Children are converted recursively and added in source order, so the built tree mirrors
		// the REST tree.
		for (MData child : data.getChildren()) {
			builder.addChild(convert(child));
		}
		return builder.build();
	}

	protected static com.elnetec.xatester.xaunit.data.MDataType convert(MDataType type) {
		Preconditions.checkArgument(type != null, "type cannot be null");
		// A Structure type returns the shared MStructureDataType instance, so bytes, length and
		// other fields of the transfer object are not used for it.
		if (com.elnetec.xatester.xaunit.data.MDataType.Type.fromString(type.getType())
				== com.elnetec.xatester.xaunit.data.MDataType.Type.Structure) {
			return MStructureDataType.INSTANCE;
		} else {
			// Any other type gets every field passed to the builder, including numeric, pointer
			// and codepage fields that the REST object may leave unset for its kind.
			return MDataTypeFactory.createBuilder()
					.setBytes(type.getBytes())
					.setDecimals(type.getDecimals())
					.setLenght(type.getLength())
					.setSigned(type.isSigned())
					.setType(com.elnetec.xatester.xaunit.data.MDataType.Type.fromString(type.getType()))
					.setReference(type.getReference())
					.setProgramAssigned(type.isProgramAssigned())
					.setAlign(type.getAlign())
					.setCodepage(type.getCodepage())
					.setSignPosition(type.getSignPosition())
					.setSignSeparatorPresent(type.isSignSeparatorPresent())
					.build();
		}
	}
}
