/*
 * Compares expected and actual text after masking the parts that comparison rules say to ignore,
 * replacing those characters with '#' on both sides so they no longer differ. compare first masks
 * whole line ranges for IGNORELINE rules. It then walks the lines and applies every rule whose
 * condition, checked by isAccepted, holds for that line, using getSubstitutedString to mask and
 * getSubString to read the column range. The masked texts are returned in a CompareResult whose
 * isEqual gives the verdict.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.data.CompareRule;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class TextComparator {

  public static CompareResult compare(String expected, String actual, List<CompareRule> compareRules) {
    // With no rules the texts are compared unchanged, so separators and blank lines still count.
    if (compareRules.isEmpty()) {
      return new CompareResult(expected, actual);
    }

    // StringUtils.split treats each separator character as a delimiter and merges runs of them, so
    // blank lines are dropped from both sides.
    List<String> actualLines = Lists.newArrayList(StringUtils.split(actual, IOUtils.LINE_SEPARATOR));
    List<String> expectedLines = Lists.newArrayList(StringUtils.split(expected, IOUtils.LINE_SEPARATOR));
    StringBuilder bExpected = new StringBuilder();
    StringBuilder bActual = new StringBuilder();

    // pad the expected lines so that extra actual lines are compared as well
    if (actualLines.size() > expectedLines.size()) {
      for (int i = expectedLines.size(); i < actualLines.size(); i++) {
        expectedLines.add("");
      }
    }

    for (CompareRule rule : compareRules) {
      if (rule.getType() != CompareRule.Type.IGNORELINE) {
        continue;
      }
      if (rule.getStart() >= expectedLines.size()) {
        break;
      }
      int end = rule.getEnd() >= expectedLines.size() ? expectedLines.size() - 1 : rule.getEnd();

      for (int i = rule.getStart(); i <= end; i++) {
        expectedLines.set(i, Strings.repeat("#", expectedLines.get(i).length()));
        if (i < actualLines.size()) {
          actualLines.set(i, expectedLines.get(i));
        }

      }
    }

    // After padding, expected is never shorter than actual, so iterating over expected covers
    // every line; missing actual lines compare as "".
    for (int i = 0; i < expectedLines.size(); i++) {
      String expectedLine = expectedLines.get(i);
      String actualLine = "";
      if (i < actualLines.size()) {
        actualLine = actualLines.get(i);
      }
      // Rules apply in list order, and each one sees the line as masked by the earlier ones; here
      // start and end are column indexes.
      for (CompareRule rule : compareRules) {
        if (isAccepted(actualLine, expectedLine, rule)) {
          actualLine = getSubstitutedString(actualLine, rule);
          expectedLine = getSubstitutedString(expectedLine, rule);
        }
      }
      bExpected.append(expectedLine);
      bActual.append(actualLine);
      if (i < expectedLines.size() - 1) {
        bExpected.append(IOUtils.LINE_SEPARATOR);
        bActual.append(IOUtils.LINE_SEPARATOR);
      }

    }
    return new CompareResult(bExpected.toString(), bActual.toString());

  }

  /**
   * A rule with no when text always applies; with one, the text must equal the start..end columns
   * of the line named by in, or of either line for BOTH.
   */
  protected static boolean isAccepted(String actualLine, String expectedLine, CompareRule rule) {
    switch (rule.getIn()) {
    case EXPECTED:
      if (rule.getWhen().isPresent()) {
        return rule.getWhen().get().equals(getSubString(expectedLine, rule));
      }
      return true;

    case ACTUAL:
      if (rule.getWhen().isPresent()) {
        return rule.getWhen().get().equals(getSubString(actualLine, rule));
      }

      return true;
    case BOTH:
      if (rule.getWhen().isPresent()) {
        if (rule.getWhen().get().equals(getSubString(actualLine, rule))
            || rule.getWhen().get().equals(getSubString(expectedLine, rule))) {
          return true;
        }
        return false;
      }
      return true;

    default:
      break;
    }
    return false;
  }

  /**
   * end is clamped to the last column; for example, on "abcdefg" with start 2 and end 4, EXCLUDE
   * gives "ab###fg", INCLUDE gives "##cde##" and EXCLUDEALL gives "#######".
   */
  protected static String getSubstitutedString(String line, CompareRule rule) {
    if (rule.getStart() >= line.length()) {
      return line;
    }
    int end = rule.getEnd() >= line.length() ? line.length() - 1 : rule.getEnd();

    switch (rule.getType()) {
    case IGNORELINE:
      return StringUtils.join(line.substring(0, rule.getStart()), Strings.repeat("#", end - rule.getStart() + 1),
          line.substring(end + 1));

    case INCLUDE:
      String joined = StringUtils.join(Strings.repeat("#", rule.getStart()),
          line.substring(rule.getStart(), end + 1));
      // The trailing mask is added only when end lies inside the line, since otherwise nothing
      // follows the kept part.
      if (rule.getEnd() < line.length()) {
        joined = StringUtils.join(joined, Strings.repeat("#", line.length() - end - 1));
      }
      return joined;

    case EXCLUDE:
      return StringUtils.join(line.substring(0, rule.getStart()), Strings.repeat("#", end - rule.getStart() + 1),
          line.substring(end + 1));

    case EXCLUDEALL:
      return Strings.repeat("#", line.length());

    default:
      return StringUtils.join(line.substring(0, rule.getStart()), Strings.repeat("#", end - rule.getStart() + 1),
          line.substring(end + 1));
    }

  }

  /**
   * Returns columns start through end inclusive, cut at the line end, or "" when start lies beyond
   * the line.
   */
  protected static String getSubString(String line, CompareRule rule) {
    if (rule.getStart() >= line.length()) {
      return "";
    }

    if (rule.getEnd() >= line.length()) {
      return line.substring(rule.getStart());
    }
    return line.substring(rule.getStart(), rule.getEnd() + 1);
  }

  public static class CompareResult {

    private final String expected;
    private final String actual;

    public CompareResult(String expected, String actual) {
      this.expected = expected;
      this.actual = actual;
    }

    public String getExpected() {
      return expected;
    }

    public String getActual() {
      return actual;
    }

    public boolean isEqual() {
      return expected.equals(actual);
    }

  }
}
