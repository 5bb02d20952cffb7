/*
 * Assembles MDataType instances through a mutable builder whose values are set one by one or
 * copied from an existing type, and build() picks the MDataFactory method that matches the chosen
 * Type. Copying from a type and then overriding a few setters derives a variant of that type.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Optional;

/**
 * A builder to create MDataTypes
 *
 */
public class MDataTypeFactory {

	public static class Builder<T extends MDataType> {
		private MDataType.Type type;
		private int length;
		private int decimals;
		private int bytes;
		private int align;
		private boolean signed;
		private boolean signSeparatorPresent;
		private String signPosition;
		private String reference;
		private Optional<String> codepage = Optional.absent();
		private boolean programAssigned;
		
		/**
		 * Copies the fields every type has, then only the extra fields of the matching subtype;
		 * fields the given subtype lacks keep their previous values, so reusing one builder for
		 * several types can carry values over.
		 */
		public Builder<T> fromType(T type) {
			this.type = type.getType();
			this.length = type.getLength();
			this.bytes = type.getBytes();
			this.align = type.getAlign();
			if (type instanceof MNumericDataType) {
				this.decimals = ((MNumericDataType)type).getDecimals();
				this.signed = ((MNumericDataType)type).isSigned();
				this.signSeparatorPresent = ((MNumericDataType)type).isSignSeparatorPresent();
				// The sign position is stored in its serialized string form, the same form
				// setSignPosition accepts.
				this.signPosition = ((MNumericDataType)type).getSignPosition().getSerializedSignPosition();
			}
			if (type instanceof MPointerDataType) {
				this.reference = ((MPointerDataType)type).getReference();
				this.programAssigned = ((MPointerDataType)type).isProgramAssigned();
			}
			if (type instanceof MCharacterDataType)
				this.codepage = ((MCharacterDataType)type).getCodepage();
				
			return this;
		}
		
		public Builder<T> setProgramAssigned(boolean programAssigned) {
			this.programAssigned = programAssigned;
			return this;
		}
		
		public Builder<T> setType(MDataType.Type type) {
			this.type = type;
			return this;
		}
		
		public Builder<T> setLenght(int lenght) {
			this.length = lenght;
			return this;
		}
		
		public Builder<T> setDecimals(int decimals) {
			this.decimals = decimals;
			return this;
		}
		
		public Builder<T> setBytes(int bytes) {
			this.bytes = bytes;
			return this;
		}
		
		public Builder<T> setSigned(boolean signed) {
			this.signed = signed;
			return this;
		}
		
		public Builder<T> setSignSeparatorPresent(boolean signSeparatorPresent) {
			this.signSeparatorPresent = signSeparatorPresent;
			return this;
		}
		
		public Builder<T> setSignPosition(String signPosition) {
			this.signPosition = signPosition;
			return this;
		}
		
		public Builder<T> setReference(String reference) {
			this.reference = reference;
			return this;
		}
		
		public Builder<T> setAlign(int align) {
			this.align = align;
			return this;
		}
		
		public Builder<T> setCodepage(Optional<String> codepage) {
			this.codepage = codepage;
			return this;
		}
		
		/**
		 * A null code page becomes an absent Optional rather than a null reference.
		 */
		public Builder<T> setCodepage(String codepage) {
			this.codepage = Optional.fromNullable(codepage);
			return this;
		}
		
		public MDataType.Type getType() {
			return type;
		}

		public int getBytes() {
			return bytes;
		}

		public int getAlign() {
			return align;
		}

		public Optional<String> getCodepage() {
			return codepage;
		}

		/**
		 * The type must be set first: a null type makes the enum switch throw
		 * NullPointerException, and Structure and Unknown reach the default branch and throw
		 * IllegalArgumentException. The result is cast unchecked to T, so the caller's T has to
		 * match the chosen type or the assignment at the caller fails.
		 */
		public T build() {
			switch (type) {
			case Character:
				return  (T)MDataFactory.createTypeCharacter(bytes, length, align, codepage);
			case NumericBinary:
				return  (T)MDataFactory.createTypeBinary(bytes, length, signed, decimals, align);
			case NumericPacked:
				return  (T)MDataFactory.createTypePacked(bytes, length, signed, decimals, align);
			case NumericDisplay:
				// With no byte count given (zero or less), the overload that takes no byte count
				// is used.
				if (bytes > 0) {
					return  (T)MDataFactory.createTypeDisplay(bytes, length, signed, decimals, align);
				} else {
					return  (T)MDataFactory.createTypeDisplay(length, signed, decimals, align);
				}
			case NumericEdited:
				return  (T)MDataFactory.createTypeEdited(bytes, length, signed, decimals, align, signSeparatorPresent, signPosition);
			case Pointer:
				// programAssigned selects the self-assigned pointer variant; both variants receive
				// the same bytes, length, align and reference.
				if (this.programAssigned)
					return (T)MDataFactory.createTypePointerSelfAssigned(bytes, length, align, reference);
				else 
					return (T)MDataFactory.createTypePointer(bytes, length, align, reference);
			case Hex:
				// Hex types use only the byte count; length, align and every other field are
				// ignored.
				return (T)MDataFactory.createTypeHex(bytes);
			case Bit:
				return (T)MDataFactory.createTypeBit(bytes, length, align);
			case Ordinal:
				return (T)MDataFactory.createTypeOrdinal(bytes, length, signed, decimals, align);
			default:
				throw new IllegalArgumentException("Type not allowed:" + type);
			} 
		}
	}
	
	/**
	 * Returns a raw Builder with all fields at their defaults: type unset and code page absent.
	 */
	public static Builder createBuilder() {
		return new Builder<>();
	}
	
	/**
	 * Same as createBuilder() but prefilled from the given type through fromType.
	 */
	public static <T extends MDataType> Builder createBuilder(T type) {
		Builder<T> builder = new Builder<T>();
		builder.fromType(type);
		return builder;
	}
}
