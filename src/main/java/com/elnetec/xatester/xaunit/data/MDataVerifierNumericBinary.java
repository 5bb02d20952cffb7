/*
 * Checks that a textual value fits the range of a binary numeric type. The text is turned into a
 * scaled integer and compared with the signed or unsigned limits for the byte size; absent means
 * the value fits, otherwise a Problem names the item, the value, the allowed range and the data's
 * line number.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.google.common.base.Optional;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;

public class MDataVerifierNumericBinary  {
	public static Optional<MDataVerifier.Problem> checkValueRange(MData mData, final IDataItem data, final MNumericDataType numericType, String dataStr) {
		// Plus signs are dropped before parsing, and an empty integer part is treated as 0.
		String realNumbersTemp = StringUtils.remove(dataStr, "+");
		BigInteger currentValue = new BigInteger("0");
		// Check if we got decimals
		if (numericType.getDecimals() < 1) {
			if (realNumbersTemp.length() < 1)
				realNumbersTemp = "0";
			currentValue = new BigInteger(realNumbersTemp);
		} else {
			String realNumberValue = StringUtils.substringBefore(realNumbersTemp, ".");
			String realdecimalValue = StringUtils.substringAfter(realNumbersTemp, ".");
			if (realNumberValue.length() < 1)
				realNumberValue = "0";
			if (realdecimalValue.length() < 1)
				realdecimalValue = "";
			// Decimals are folded into the integer by right-padding the fraction with zeros to the
			// declared count, so with 2 decimals "12.5" becomes "12" + "50" = 1250, which is then
			// compared against the raw limits.
			currentValue = new BigInteger(realNumberValue + StringUtils.rightPad(realdecimalValue, numericType.getDecimals(), '0'));
		}
		// The range stays [0,0] for byte sizes other than 1, 2, 4, 8 or 16, so any
		// non-zero value is reported.
		BigInteger max = new BigInteger("0");
		BigInteger min = new BigInteger("0");
		if (numericType.getBytes() == 1 || numericType.getBytes() == 16) {
			// Limits come from bit shifts: 1 byte gives 127 down to -128 signed or 255 unsigned;
			// 16 bytes give 2^127-1 down to -2^127 signed or 2^128-1 unsigned.
			int bits = numericType.getBytes() * 8;
			if (numericType.isSigned()) {
				max = BigInteger.ONE.shiftLeft(bits - 1).subtract(BigInteger.ONE);
				min = BigInteger.ONE.shiftLeft(bits - 1).negate();
			}
			else {
				max = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
				min = new BigInteger("0");
			}
		}
		if (numericType.getBytes() == 2) {
			if (numericType.isSigned()) {
				max = new BigInteger("32767");
				min = new BigInteger("-32768");
			}	
			else {
				max = new BigInteger("65535");
				min = new BigInteger("0");
			}
		}
		if (numericType.getBytes() == 4) {
			if (numericType.isSigned()) {
				max = new BigInteger("2147483647");
				min = new BigInteger("-2147483648");
			}	
			else {
				max = new BigInteger("4294967295");
				min = new BigInteger("0");
			}
		}
		if (numericType.getBytes() == 8) {
			if (numericType.isSigned()) {
				max = new BigInteger("9223372036854775807");
				min = new BigInteger("-9223372036854775808");
			}	
			else {
				max = new BigInteger("18446744073709551615");
				min = new BigInteger("0");
			}
		}

		if (currentValue.compareTo(max) <= 0 && currentValue.compareTo(min) >= 0) {
			// Value is OK
			return Optional.absent();
		} else {
			// Value is not OK
			String smax = max.toString();
			String smin = min.toString();
			smax = StringUtils.substringBefore(smax, ".");
			smin = StringUtils.substringBefore(smin, ".");
			String maxvalue = "";
			String minvalue = "";

			// Limits are shown in the same scale as the input by inserting a point before the last
			// decimal digits: 2 signed bytes with 2 decimals turn 32767 and -32768 into 327.67 and
			// -327.68.
			if (numericType.getDecimals() > 0) {
				// We have decimals that we need to take into consideration
				String maxnumbers = StringUtils.substring(smax, 0, smax.length()-numericType.getDecimals());
				String maxdecimals = StringUtils.substring(smax, smax.length()-numericType.getDecimals(), smax.length());
				String minnumbers = StringUtils.substring(smin, 0, smin.length()-numericType.getDecimals());
				String mindecimals = StringUtils.substring(smin, smin.length()-numericType.getDecimals(), smin.length());
				maxvalue = maxnumbers + "." + maxdecimals;
				minvalue = minnumbers + "." + mindecimals;
			} else {
				maxvalue = smax;
				minvalue = smin;
			}
			return Optional.of(new MDataVerifier.Problem(mData, data,"Numeric binary data value is too large for data item:" + mData.getName() + ". Its value is " + dataStr + " but has to be between " + minvalue + " and " + maxvalue,data.getLineNumber()));
		}
	}
}
