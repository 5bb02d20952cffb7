/*
 * Extracts dataset names for compare logs, journals and summaries from the text of a JCL job. Each
 * list method splits the JCL on newlines, passes every line to its single-line extractor, and
 * keeps the non-empty results in line order. The single-line extractors take the value in
 * parentheses after a keyword and strip single quotes. For logs and journals they also add a ".P*"
 * pattern that getDNS can later fill with a number.
 */
package com.elnetec.xatester.hiperstation;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CompareLogFinder {
	
	/**
	 * Both sysout checks need the "(*)" form with a space on each side, so " LOG(*)" at the very
	 * end of a line is not detected.
	 */
	public static boolean isCompareLogInSysOut(final String jcl) {
		return(jcl.contains(" LOG(*) "));
	}
	public static boolean isJournalLogInSysOut(final String jcl) {
		return(jcl.contains(" JOURNAL(*) "));
	}
	
	/**
	 * Every "*" is replaced by count left-padded with zeros to four digits, so "A.B.P*" with count
	 * 7 gives "A.B.P0007". Counts above 9999 are not truncated, and a name without "*" is returned
	 * unchanged.
	 */
	public static String getDNS(final String compareDSN, final int count) {
		if(compareDSN.contains("*")) {
			return(compareDSN.replace("*", StringUtils.leftPad(Integer.toString(count), 4, "0")));
		} else {
			return(compareDSN);
		}
	}

	public static List<String> getCompareLogsDSN(final String jcl) {
		final List<String> compareLogs = new ArrayList<>();
		for(final String line : StringUtils.split(jcl, "\n")) {
			final String dsn = getCompareLog(line);
			if(!Strings.isNullOrEmpty(dsn)) {
				compareLogs.add(dsn);
			}
		}
		return(compareLogs);
	}
	
	
	/**
	 * When a line holds " XLOG(", LOG is not examined at all. The value is first taken up to the
	 * next ") ". If none follows and the line ends with ")", the value runs to the last ")"
	 * instead. For example, " LOG('A.B.C')" yields "'A.B.C'", then "A.B.C", then "A.B.C.P*", or
	 * "A.B.C.P0000" when the line also contains "ONELOG()". A name that already holds "*" keeps
	 * its own pattern.
	 */
	public static String getCompareLog(final String jcl) {
		Preconditions.checkArgument((jcl != null && !jcl.contains("\n")),
					  "JCL line cannot be null and cannot contain newlines");
		String dsn = null;
		
		if(jcl.contains(" XLOG(")) {
			dsn = StringUtils.substringBetween(jcl, " XLOG(", ") ");
			if(dsn == null && jcl.endsWith(")")) {
				dsn = StringUtils.substringBeforeLast(StringUtils.substringAfter(jcl, " XLOG("), ")");
			}
		} else {
			if(jcl.contains(" LOG(")) {
				dsn = StringUtils.substringBetween(jcl, " LOG(", ") ");
				if(dsn == null && jcl.endsWith(")")) {
					dsn = StringUtils.substringBeforeLast(StringUtils.substringAfter(jcl, " LOG("), ")");
				}	
				if (dsn != null && dsn.length() == 1) {
					// a single character such as '*' names no dataset
					return(null);
				}
			}
		}
		
		if(dsn == null) {
			return(null);
		}
		dsn = dsn.replace("'", "");
		
		if(jcl.contains("ONELOG()")) {
			return(dsn + ".P0000");
		} else {
			return(dsn.contains("*") ? dsn : dsn + ".P*");
		}
	}
	
	public static List<String> getJournalDSN(final String jcl) {
		final List<String> compareLogs = new ArrayList<>();
		for(final String line : StringUtils.split(jcl, "\n")) {
			final String dsn = getJournal(line);
			if(!Strings.isNullOrEmpty(dsn)) {
				compareLogs.add(dsn);
			}
		}
		return(compareLogs);
	}

	public static List<String> getSummaryDSN(final String jcl) {
		final List<String> compareLogs = new ArrayList<>();
		for(final String line : StringUtils.split(jcl, "\n")) {
			final String dsn = getSummary(line);
			if(!Strings.isNullOrEmpty(dsn)) {
				compareLogs.add(dsn);
			}
		}
		return(compareLogs);
	}
	
	/**
	 * Uses the same extraction as getCompareLog but for " JOURNAL(", including the rejection of
	 * one-character values. It appends ".P*" unless the name already contains "*", and it has no
	 * ONELOG case.
	 */
	public static String getJournal(final String jcl) {
		Preconditions.checkArgument((jcl != null && !jcl.contains("\n")),
					  "JCL line cannot be null and cannot contain newlines");
		String dsn = null;
		
		if(jcl.contains(" JOURNAL(")) {
			dsn = StringUtils.substringBetween(jcl, " JOURNAL(", ") ");
			if(dsn == null && jcl.endsWith(")")) {
				dsn = StringUtils.substringBeforeLast(StringUtils.substringAfter(jcl, " JOURNAL("), ")");
			}
			if (dsn != null && dsn.length() == 1) {
				// a single character such as '*' names no dataset
				return(null);
			}
		}
		
		if(dsn == null) {
			return(null);
		}
		dsn = dsn.replace("'", "");
		
		if(dsn.contains("*")) {
			return(dsn);
		} else {
			return(dsn + ".P*");
		}
	}
	
	/**
	 * Extracts the " SUMMARY(" value the same way but adds no generation suffix, so "
	 * SUMMARY('X.Y')" gives "X.Y".
	 */
	public static String getSummary(final String jcl) {
		Preconditions.checkArgument((jcl != null && !jcl.contains("\n")),
					  "JCL line cannot be null and cannot contain newlines");
		String dsn = null;
		
		if(jcl.contains(" SUMMARY(")) {
			dsn = StringUtils.substringBetween(jcl, " SUMMARY(", ") ");
			if(dsn == null && jcl.endsWith(")")) {
				dsn = StringUtils.substringBeforeLast(StringUtils.substringAfter(jcl, " SUMMARY("), ")");
			}
			if (dsn != null && dsn.length() == 1) {
				// a single character such as '*' names no dataset
				return(null);
			}
		}
		
		if(dsn == null) {
			return(null);
		}
		dsn = dsn.replace("'", "");
		return(dsn);
	}
	
}
