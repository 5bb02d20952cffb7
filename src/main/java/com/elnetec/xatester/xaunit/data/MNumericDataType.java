/*
 * Describes a numeric field by its byte size, digit length, decimal places, sign handling and
 * alignment, as an immutable value that the display, edited, packed and ordinal subclasses share.
 * Each constructor turns the sign position string into an enum once. equals and hashCode compare
 * the stored attributes, so two numeric types can be checked for equality or used as keys. The
 * base alignment answer is byte alignment; the packed subclass overrides getAlignValues.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.MoreObjects;

public abstract class MNumericDataType extends MDataType
{
    /**
     * Count of decimal places as given to the constructor; no range check is applied.
     */
    private final int decimals;

    private final boolean signed;

    private final boolean signSeparatorPresent;

    /**
     * Optional sign, digits, optional fraction and optional exponent.
     */
    public static final String REGEX = "((\\+)|(\\-))?[0-9]*(\\.[0-9]*)?((E|e)((\\+)|(\\-))?[0-9]*)?";

    /**
     * Never null, because fromString returns UNKNOWN for anything it does not recognise.
     */
    private final SignPositionType signPosition;

    public static enum SignPositionType
    {
        LEADING("L"), TRAILING("T"), UNKNOWN("");

        private String serializedSignPosition;

        private SignPositionType(String serializedSignPosition)
        {
            this.serializedSignPosition = serializedSignPosition;
        }

        public String getSerializedSignPosition()
        {
            return serializedSignPosition;
        }

        /**
         * Accepts either the enum name or its one-letter code, ignoring case, so "leading",
         * "LEADING" and "l" all give LEADING; null or unmatched input falls through to UNKNOWN.
         */
        public static SignPositionType fromString(String signpos)
        {
            for (SignPositionType type : values())
            {
                if (type.name().equalsIgnoreCase(signpos) || type.serializedSignPosition.equalsIgnoreCase(signpos))
                {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public MNumericDataType(int bytes, int length, boolean signed, int decimals, int aligned)
    {
        // Callers without sign editing details get no separator and an UNKNOWN sign position.
        this(bytes, length, signed, decimals, aligned, false, "");
    }

    public MNumericDataType(int bytes, int length, boolean signed, int decimals, int aligned, boolean signSeparator,
            String signPosition)
    {
        super(bytes, length, aligned);
        this.signed = signed;
        this.decimals = decimals;
        this.signSeparatorPresent = signSeparator;
        this.signPosition = SignPositionType.fromString(signPosition);
    }

    public int getDecimals()
    {
        return decimals;
    }

    public boolean isSigned()
    {
        return signed;
    }

    public boolean isSignSeparatorPresent()
    {
        return signSeparatorPresent;
    }

    public SignPositionType getSignPosition()
    {
        return signPosition;
    }

    /**
     * Numeric types answer byte alignment whatever the arguments; MNumericPackedDataType replaces
     * this with a size-based answer.
     */
    public AlignmentRequirement getAlignValues(String variableLengthType, String nativeType) {
        return AlignmentRequirement.BYTE;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof MNumericDataType))
            return false;
        MNumericDataType that = (MNumericDataType) obj;
        if (getLength() != that.getLength())
            return false;
        if (getBytes() != that.getBytes())
            return false;
        if (getDecimals() != that.getDecimals())
            return false;
        if (isSigned() != that.isSigned())
            return false;
        if (getSignPosition() != that.getSignPosition()) {
            return false;
        }
        if (isSignSeparatorPresent() != that.isSignSeparatorPresent()) {
            return false;
        }
        // The exact class check keeps, for example, a packed type and a display type with
        // identical sizes from comparing equal, even when every earlier check passes.
        if (!getClass().equals(that.getClass()))
            return false;
        if (getAlign() != that.getAlign()) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Mixes the attributes that equals compares, except the class, with the usual 31
        // multiplier, so equal types always hash alike.
        int res = 1813321;
        res = 31 * res + getLength();
        res = 31 * res + getBytes();
        res = 31 * res + getDecimals();
        res = 31 * res + getAlign();
        // Distinct constants for signed and unsigned keep the two cases apart in the hash.
        res = 31 * res + (isSigned() ? 87651 : 1123);
        res = 31 * res + ((isSignSeparatorPresent()) ? 1 : 0);
        res = 31 * res + getSignPosition().hashCode();
        return res;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("type", getType())
                          .add("length", getLength())
                          .add("bytes", getBytes())
                          .add("signed", isSigned())
                          .add("align", getAlign())
                          .add("signsep", isSignSeparatorPresent())
                          .add("signpos", getSignPosition())
                          .toString();
    }
}
