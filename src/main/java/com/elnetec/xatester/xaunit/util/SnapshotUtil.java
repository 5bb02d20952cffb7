package com.elnetec.xatester.xaunit.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class SnapshotUtil 
{

  /**
   * Matches "//", a 2 to 8 character name starting with a letter, "DD" and "DSN=" up to the first
   * comma. A comma is required: "//IN DD DSN=A.B,DISP=SHR" gives IN and A.B, while "//IN DD
   * DSN=A.B" does not match.
   */
  private static final Pattern pattern = Pattern.compile("\\/\\/([a-zA-Z][a-zA-Z0-9]{1,7})\\s+DD\\s+DSN=(\\S[^,]*),.*");

  public static boolean containsDD(String reference, String ddName) 
  {
    String[] lines = StringUtils.split (reference, IOUtils.LINE_SEPARATOR);
    for (String line : lines) 
    {
      Matcher matcher = pattern.matcher (line);
      if (matcher.matches ()) 
      {
        if (matcher.group (1).equals (ddName)) 
          return true;
      }
    }
    return false;
  }

  public static boolean containsDSN(String reference, String dsName) 
  {
    String[] lines = StringUtils.split (reference, IOUtils.LINE_SEPARATOR);
    for (String line : lines) 
    {
      Matcher matcher = pattern.matcher (line);
      if (matcher.matches ()) 
      {
        if (matcher.group (2).equals (dsName)) 
          return true;
      }
    }
    return false;
  }

  /**
   * Replaces the data set name on the DD statements with the given DD name.
   *
   * @param reference the JCL text
   * @param ddn the DD name to look for
   * @param dsn the new data set name
   * @return the JCL text with the data set name replaced
   */
  public static String replaceDSN(String reference, String ddn, String dsn) 
  {
    List<String> sublines = new ArrayList<String> ();
    // split drops empty tokens, so blank lines are lost and lines are rejoined with the platform
    // separator.
    String[] lines = StringUtils.split (reference, IOUtils.LINE_SEPARATOR);
    for (String line : lines) 
    {
      Matcher matcher = pattern.matcher (line);
      // Every matching line is rewritten, not only the first; only the DSN text changes.
      if (matcher.matches () && matcher.group (1).equals (ddn)) 
      {
        sublines.add (StringUtils.join (new String[] { line.substring (0, matcher.start (2)),
            dsn, line.substring (matcher.end (2)) }));
      } 
      else 
      {
        sublines.add (line);
      }
    }
    return StringUtils.join (sublines.toArray (), IOUtils.LINE_SEPARATOR);
  }
}
