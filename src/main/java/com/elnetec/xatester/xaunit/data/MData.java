package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ASTNode;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The data definition for internal values in a data block. It can be
 * a primitive (atomic) data definition, or composite. A composite
 * structure has at least one child field.
 * 
 *  This definition also contains a count, which is for indicating that if
 *  repeating elements exist.
 *
 */
public class MData extends ASTNode {

	/**
	 * Defines the type of area for the data.
	 */
	public static enum AreaType {
		DEFAULT,
		POINTER,
		CICS_TWA,
		/** for CICS container - BIT */
		CICS_BIT_CONTAINER,
		/** for CICS container - CHAR */
		CICS_CHAR_CONTAINER,
		/** for CICS temporary storage records*/
		CICS_TEMP_STORAGE_MAIN,
		CICS_TEMP_STORAGE_AUX,
		;

		/**
		 * Matching ignores case; unknown or null input gives DEFAULT.
		 */
		public static AreaType fromString(String type) {
			for (AreaType aType : values()) {
				if (aType.name().equalsIgnoreCase(type)) {
					return aType;
				}
			}
			return DEFAULT;
		}
		
	}
	
	/**
	 * Defines the type of encoding for the data.
	 */
	public static enum EncodingType {
		DEFAULT,
		UTF8,
		UTF16,
		DOUBLEBYTE,
		;

		public static EncodingType fromString(String value) {
			if (value == null) {
				return DEFAULT;
			}
			for (EncodingType type : values()) {
				if (type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
			return DEFAULT;
		}
	}

	public static enum InOutType {
		INPUT,
		OUTPUT,
		INPUTOUTPUT,
		;
		
		/**
		 * Matching ignores case; unknown or null input gives INPUTOUTPUT.
		 */
		public static InOutType fromString(String type) {
			for (InOutType aType : values()) {
				if (aType.name().equalsIgnoreCase(type)) {
					return aType;
				}
			}
			return INPUTOUTPUT;
		}
	}
	
	private InOutType inOutType = InOutType.INPUTOUTPUT;
	
	private final MData.AreaType areaType;
	
	private final MDataType type;
	
	private final List<MData> children = new ArrayList<MData>();

	private final int count;
	
	private final boolean useOneInputField;
	
	/*
	 * When count is greater than minCount the difference is
	 * the size of the dynamic array.
	 */
	private int minCount = -1;
	
	private final String defaultValue;

	private final String name;

	private final String description;
	
	private int minLength=0;
	
	private double alignStart = -1;
	
	private double alignEnd = -1;

	private double cumulativeLength = -1;
	
	private final EncodingType encoding;
	
	private final String nativeType;
	
	private final String variableLengthType;

	private final boolean returning;
	
	/**
	 * The redefines definition; structures that redefine do not count
	 * towards the native byte length.
	 */
	private final String redefines;
	
	/**
	 * String that can be used to define boundary values.
	 */
	private final String boundaryValues;
	
	public static Builder createBuilder() {
		return new Builder();
	}

	@Override
	public int hashCode() {
		// Children, name and counts feed the hash; boundary values are added only when present, so
		// null and absent hash alike.
		List<Object> list = Lists.newArrayList(children);
		list.add(name);
		list.add(count);
		list.add(minCount);
		list.add(minLength);
		list.add(type);
		list.add(useOneInputField);
		list.add(areaType);

		list.add(returning);
		
		if (boundaryValues != null) {
			list.add(boundaryValues);
		}
		
		return Objects.hashCode(list.toArray());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MData)) {
			return false;
		}
		MData that = (MData) obj;

		if (!equalsAttributes(that)) {
			return false;
		}
		if (this.minCount != that.minCount) {
			return false;
		}

		if (this.minLength != that.minLength) {
			return false;
		}
		
		if (this.inOutType != that.inOutType) {
			return false;
		}
		
		if (this.boundaryValues != null && !this.boundaryValues.equals(that.boundaryValues)) {
			return false;
		} else if (this.boundaryValues == null && that.boundaryValues != null) {
			return false;
		}

		// Child lists are already known to be of equal size through equalsAttributes, so indexing
		// the other list is in range.
		for (int i = 0; i < children.size(); i++){
			if (!children.get(i).equals(that.children.get(i))){
				return false;
			}//if this
		}//for i

		//
		// Compare the attributes of the parent nodes level by level.
		//
		if (this.getParent() != null && that.getParent() != null) {
			MData c1 = (MData)this.getParent();
			MData c2 = (MData)that.getParent();
			boolean next = c1 != null || c2 != null;
			while (next) {
				if (c1 != null && c2 != null) {
					if (!c1.equalsAttributes(c2)) {
						return false;
					}
					c1 = (MData)c1.getParent();
					c2 = (MData)c2.getParent();
					next = c1 != null || c2 != null;
				} else {
					return false;
				}
			}
		} else if ((this.getParent() != null && that.getParent() == null)
				    || (this.getParent() == null && that.getParent() != null)){
			return false;
		}

		return true;
	}

	/**
	 * This equals method just ensures the data is the same but
	 * ignores the min count, min length, in/out type, boundary
	 * values and parents.
	 * 
	 * @param that
	 * @return
	 */
	public boolean equalsData(MData that) {
		if (this == that) {
			return true;
		}
		if (that == null) {
			return false;
		}

		if (!equalsAttributes(that)) {
			return false;
		}

		for (int i = 0; i < children.size(); i++){
			if (!children.get(i).equalsData(that.children.get(i))){
				return false;
			}//if this
		}//for i

		return true;
	}

	private boolean equalsAttributes(MData that){
		if (!this.name.equals(that.name)) {
			return false;
		}
		
		if (!type.equals(that.type)) {
			return false;
		}
		if (this.useOneInputField != that.useOneInputField) {
			return false;
		}

		if (this.count != that.count) {
			return false;
		}

		if (areaType != that.areaType) {
			return false;
		}

		
		// Variable-length types differ only when both are set; a null on either side counts as a
		// match.
		if ((variableLengthType != null && that.variableLengthType != null) 
				&&!variableLengthType.equals(that.variableLengthType)) {
			return false;
		}
		
		if (returning != that.returning) {
			return false;
		}
		if (this.children.size() != that.children.size()) {
			return false;
		}
		
		// Encoding must match exactly, including when one side is null.
		if (this.encoding != null && !this.encoding.equals(that.encoding)) {
			return false;
		} else if (this.encoding == null && that.encoding != null) {
			return false;
		}
		
		return true;
	}

	@Override
	public List<MData> getChildren() {
		return this.children;
	}

	protected MData(Builder builder) {
		// Children are adopted by reparenting them to this node, so one child instance cannot be
		// shared by two built parents.
		this.children.addAll(builder.children);
		for (MData child : this.children) {
			child.setParent(this);
		}
		this.name = builder.name;
		this.type = builder.type;
		this.count = builder.count;
		// A negative builder minCount means unset and falls back to count, so by default count
		// minus minCount is zero and there is no dynamic part.
		this.minCount = builder.minCount<0?builder.count:builder.minCount;
		this.minLength = builder.minLength;
		this.areaType = builder.areaType;
		this.encoding = builder.encoding;
		this.description = builder.description;
		this.defaultValue = builder.defaultValue;
		this.inOutType = builder.inOutType;
		this.useOneInputField=builder.useOneInputField;
		this.nativeType = builder.nativeType;
		this.variableLengthType=builder.variableLengthType;
		this.returning = builder.returning;
		this.redefines = builder.redefines;
		this.boundaryValues = builder.boundaryValues;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * @return the data type
	 */
	public MDataType getType() {
		return type;
	}

	public AreaType getAreaType() {
		return areaType;
	}

	/**
	 * For structures the align start, when not set, is taken from the first
	 * child.  
	 * 
	 * If not set the value is -1.
	 *
	 * @return
	 */
	public double getAlignStart() {
		// Falls back to the first child, so a structure with no children and no align start throws
		// IndexOutOfBoundsException.
		if (this.getType() instanceof MStructureDataType && alignStart == -1) {
			return getChildren().get(0).getAlignStart();
		}
		return alignStart;
	}
	
	public void setAlignStart(double alignStart) {
		this.alignStart = alignStart;
	}
	
	/**
	 * For structures the align end, when not set, is taken from the last
	 * child.  
	 * 
	 * If not set the value is -1.
	 * 
	 * @return
	 */
	public double getAlignEnd() {
		// Falls back to the last child, so an empty structure with no align end throws
		// IndexOutOfBoundsException.
		if (this.getType() instanceof MStructureDataType && alignEnd == -1) {
			return getChildren().get(getChildren().size() - 1).getAlignEnd();
		}
		return alignEnd;
	}
	
	/**
	 * @param alignEnd the alignEnd to set
	 */
	public void setAlignEnd(double alignEnd) {
		this.alignEnd = alignEnd;
	}
	
	/**
	 * @return the cumulativeLength
	 */
	public double getCumulativeLength() {
		return cumulativeLength;
	}

	/**
	 * @param cumulativeLength the cumulativeLength to set
	 */
	public void setCumulativeLength(double cumulativeLength) {
		this.cumulativeLength = cumulativeLength;
	}

	public Double[] getAlignValues() {
		return getAlignment().getAlignValues();
	}

	public MDataType.AlignmentRequirement getAlignment() {
		
		// A structure takes the alignment requirement of the child with the highest align order;
		// on ties the earliest child wins, and with no children the result is null.
		if (this.getType() instanceof MStructureDataType) {
			
			MDataType.AlignmentRequirement alignValues = null;
			
			for (MData mdata : this.getChildren()) {
				if (alignValues == null || mdata.getAlignment().getAlignOrder() > 
						alignValues.getAlignOrder()) {
					alignValues = mdata.getAlignment();
				}
			}
			
			return alignValues;
		}
		
		return this.getType().getAlignValues(variableLengthType, nativeType);
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(this.getType().getType().name())
				.append(" name: ").append(this.getName())
				.append(" length: ").append(this.getType().getLength())
				.append(" bytes: ").append(this.getType().getBytes());

		if (this.getType() instanceof MNumericDataType) {
			b.append(" signed: ").append(((MNumericDataType) this.getType()).isSigned());
			b.append(" decimals: ").append(((MNumericDataType) this.getType()).getDecimals());
		}
		
		// Encoding is never null from the builder, which maps null to DEFAULT.
		b.append(" encoding:").append(encoding.name());
		b.append(" returning:").append(returning);
		b.append(" boundaryValues:").append(boundaryValues);
		return b.toString();
	}


	/**
	 * Structure count
	 * @return
	 */
	public int getCount() {
		return this.count;
	}

	/**
	 * If the count is greater than the minCount the
	 * difference is the size of the dynamic array.
	 * 
	 * @return
	 */
	public int getMinCount() {
		return this.minCount;
	}

	/**
	 * Returns the data length multiplied by the count.  For structures
	 * the lengths of the children are summed.
	 * 
	 * @return
	 */
	public int getByteLength() {
		// Structures sum their children and then multiply by the count, e.g. children of 4 and 6
		// with count 3 give 30.
		if (this.getType().getType() != MDataType.Type.Structure) {
			return this.getType().getLength() * this.getCount();
		} else {
			int l = 0;
			for (MData mData : children) {
				l += mData.getByteLength();
			}
			return l * this.getCount();
		}
	}

	/**
	 * Returns the data length in bytes of the native data.
	 * 
	 * @return
	 */
	public int getNativeByteLength() {
		// Structures that redefine another field report zero so they add nothing to the enclosing
		// structure's native length; elementary fields are never treated as redefines here.
		if (this.getType().getType() != MDataType.Type.Structure) {
			return this.getType().getBytes() * this.getCount();
		} else if (this.redefines != null && !this.redefines.isEmpty()) {
			// data shouldn't be included in length when it is a redefines.
			return 0;
		} else {
			int l = 0;
			for (MData mData : children) {
				l += mData.getNativeByteLength();
			}
			return l * this.getCount();
		}
		
	}
	
	/**
	 * Returns the storage requirements that can take into account
	 * alignments where a byte can contain multiple bits.  The value
	 * is written as bytes.bits.
	 * 
	 * @return
	 */
	public double getAlignmentStorageRequirementBytes() {
		if (this.getType().getType() != MDataType.Type.Structure) {
			
			// Bit fields with no alignment and no varying length report bits as the tenths digit,
			// e.g. 11 bits gives 1.3 (1 byte, 3 bits); the bit length is multiplied by the count.
			if (this.getType().getType().equals(MDataType.Type.Bit) && this.getType().getAlign()==0 && (this.getVariableLengthType()==null||this.getVariableLengthType().isEmpty())) {
				return new BigDecimal((this.getType().getLength() * this.getCount() / 8) + 
						(this.getType().getLength() * this.getCount() % 8) * 0.1).setScale(1, RoundingMode.HALF_UP).doubleValue();
			} else {
				return this.getType().getBytes() * this.getCount();
			}
			
		} else {
			double l = 0.0;
			for (MData mData : children) {
				// Each running total and child size is split on the decimal point into bytes and
				// bits, e.g. 1.3 plus 0.6 gives bytes 1 and bits (3+6)%8 = 1 with one carried
				// byte, so 2.1.
				int[] currentCount = 
						Stream.of(Double.toString(l).split("\\."))
						.mapToInt(Integer::parseInt).toArray();
				int[] objectCount = 
						Stream.of(Double.toString(mData.getAlignmentStorageRequirementBytes()).split("\\."))
						.mapToInt(Integer::parseInt).toArray();
				// The bit digit comes from Double.toString, so a value it prints in exponent form
				// would not split into two integers here.
				int bitCount = (currentCount[1] + objectCount[1]) % 8;
				int byteCount = currentCount[0] + objectCount[0] + (currentCount[1] + objectCount[1]) / 8;
				l = new BigDecimal(byteCount + bitCount * 0.1).setScale(1, RoundingMode.HALF_UP).doubleValue();
			}
			// The summed bytes.bits value is converted to bits, multiplied by the count and
			// carried back, so 1.5 with count 2 gives 3.2.
			int[] totalCount = 
					Stream.of(Double.toString(l).split("\\."))
					.mapToInt(Integer::parseInt).toArray();
			int totalBits = (totalCount[0] * 8 + totalCount[1]) * this.getCount();
			return new BigDecimal(totalBits / 8 + (totalBits % 8) * 0.1)
						.setScale(1, RoundingMode.HALF_UP).doubleValue();
		}
		
	}

	/**
	 * @return the encoding
	 */
	public EncodingType getEncoding() {
		return encoding;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * @return the inOutType
	 */
	public InOutType getInOutType() {
		return inOutType;
	}

	/**
	 * @return the useOneInputField
	 */
	public boolean isUseOneInputField() {
		return useOneInputField;
	}

	/**
	 * @return the minimum data length.
	 */
	public int getMinLength() {
		return minLength;
	}

	/**
	 * @return the nativeType
	 */
	public String getNativeType() {
		return nativeType;
	}
	
	/**
	 * 
	 * @return the variableLengthType
	 */
	public String getVariableLengthType() {
		return variableLengthType;
	}

	/**
	 * 
	 * @return the returning value
	 */
	public boolean isReturning() {
		return returning;
	}
	
	/**
	 * 
	 * @return the redefines definition
	 */
	public String getRedefines() {
		return redefines;
	}
	
	public String getBoundaryValues() {
		return boundaryValues;
	}
	
	public static class Builder {
		private int count = 1; 
		private int minCount = -1;
		private int minLength = 0;
		private String name;
		private String description ;
		private String defaultValue;
		private InOutType inOutType = InOutType.INPUTOUTPUT;
		private AreaType areaType = AreaType.DEFAULT;
		private boolean useOneInputField;
		private EncodingType encoding = EncodingType.DEFAULT;
		private String variableLengthType;
		private String nativeType;
		private MDataType type;
		private final List<MData> children = new ArrayList<MData>();
		boolean returning;
		private String redefines;
		private String boundaryValues;
		
		public Builder() {
		}

		/**
		 * Clone the data elements.
		 * 
		 * @param data the MData to clone.
		 * @return the builder.
		 */
		public Builder fromMData(MData data) {
			if (data != null) {
				this.name = data.getName();
				this.count = data.getCount();
				this.minCount = data.getMinCount();
				this.minLength = data.getMinLength();
				this.type = data.getType();
				this.encoding = data.getEncoding();
				this.areaType = data.getAreaType();
				this.description = data.getDescription();
				this.defaultValue = data.getDefaultValue();
				this.inOutType = data.getInOutType();
				this.useOneInputField = data.useOneInputField;
				this.nativeType = data.getNativeType();
				this.variableLengthType = data.getVariableLengthType();
				this.returning = data.isReturning();
				this.redefines = data.getRedefines();
				this.boundaryValues = data.getBoundaryValues();

				// Children are rebuilt recursively so the clone owns fresh child nodes instead of
				// reparenting the originals.
				if (data.getChildren().size() > 0) {
					this.addChilds(cloneData(data.getChildren()));
				}
			}
			
			return this;
		}
		
		private List<MData> cloneData(List<MData> datas) {
			List<MData> list = new ArrayList<MData>();
			
			for (MData mData : datas) {
				list.add(MData.createBuilder().fromMData(mData).build());
			}
			
			return list;
		}
		
		public Builder setBoundaryValues(String boundaryValues) {
			this.boundaryValues = boundaryValues;
			return this;
		}
		
		public Builder setRedefines(String redefines) {
			this.redefines = redefines;
			return this;
		}

		public Builder setReturning(boolean returning) {
			this.returning = returning;
			return this;
		}

		public Builder setVariableLengthType(String variableLengthType) {
			this.variableLengthType = variableLengthType;
			return this;
		}

		public Builder setNativeType(String nativeType) {
			this.nativeType = nativeType;
			return this;
		}
		public Builder setMinLength(int minLength) {
			this.minLength = minLength;
			return this;
		}
		public Builder setUseOneInputField(boolean useOneInputField) {
			this.useOneInputField = useOneInputField;
			return this;
		}
		public Builder setAreaType(AreaType areaType) {
			// A null area type is ignored so the DEFAULT value stays in place.
			if (areaType!=null) {
				this.areaType = areaType;
			}
			return this;
		}
		public Builder setCount(int count) {
			this.count = count;
			return this;
		}
		public Builder setMinCount(int minCount) {
			this.minCount = minCount;
			return this;
		}
		public Builder setName(String name) {
			this.name = name;
			return this;
		}
		public Builder setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}
		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}
		public Builder setInOutType(InOutType inOutType) {
			this.inOutType = inOutType;
			return this;
		}
		public Builder setType(MDataType type) {
			this.type = type;
			return this;
		}
		public Builder setEncoding(EncodingType encoding) {
			if (encoding==null) {
				this.encoding = EncodingType.DEFAULT;
			} else {
				this.encoding = encoding;
			}
			return this;
		}
		public MDataType getType() {
			return this.type;
		}
		public Builder addChild(MData child) {
			this.children.add(child);
			// Adding any child forces the structure type, overriding an earlier setType.
			this.type = MStructureDataType.INSTANCE;
			return this;
		}
		public Builder addChilds(List<MData> children) {
			this.children.addAll(children);
			this.type = MStructureDataType.INSTANCE;
			return this;			
		}
		public String getName() {
			return this.name;
		}
		public List<MData> getChildren() {
			return this.children;
		}
		public Builder addChild(String name, MDataType type) {
			this.children.add(MData.createBuilder().setName(name).setType(type).build());
			this.type = MStructureDataType.INSTANCE;
			return this;
		}

		public MData build() {
			Preconditions.checkArgument(
					(!Strings.isNullOrEmpty(name)), 
					"Name cannot be null or empty"//$NON-NLS-1$
					);
			Preconditions.checkNotNull(
					this.type, 
					"Type cannot be null for MData name:"+this.name
					);//$NON-NLS-1$
			if (this.children.size() > 0) {
				Preconditions.checkArgument(
						type instanceof MStructureDataType, 
						"Data type must be Composite when there are children"//$NON-NLS-1$
						);
			}
			
			// A structure flagged to use one input field may hold only elementary children that
			// are not flagged themselves.
			if (this.useOneInputField && 
				this.type.getType() == MDataType.Type.Structure) {
				for (MData mData : this.children) {
					Preconditions.checkArgument(!mData.isUseOneInputField(),
							"A structure child element cannot have the useOneInput enabled when the structure also has it enabled."
							);
					Preconditions.checkArgument(!(mData.getType().getType() == MDataType.Type.Structure),
							"Structure that has useOneInputField set cannot contain other structures"
							);
				}
			}
			return new MData(this);
		}
		
	}
}
