/*
 * Finds "${...}" references in strings and replaces them with values, taken either from a plain
 * property map or from data containers in the execution cache of an IExecutionContext. For the
 * context form, a reference is normalised by replaceJSStyleBrackets and split by getId into a data
 * id and a dotted sub path, which DataPathNavigator resolves inside the container. Replacement
 * repeats until getVariable finds no further reference. Missing ids, empty paths and values that
 * are not single strings raise exceptions instead of leaving the text unchanged.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.DataPathNavigator;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VariableSubstitution {

  final static String regex = "^[^$]*\\$\\{([a-zA-Z\\_\\'\\-\\d\\[\\].]*)\\}.*";

  public static boolean containsVariable(String content) {

    return getVariable(content).isPresent();
  }

  public static boolean containsVariable(List<String> content) {
    for (String value : content) {
      if (containsVariable(value)) {
        return true;
      }
    }
    return false;
  }

  public static List<String> substituteVariables(List<String> content, IExecutionContext context)
          throws InvalidContextDataException, InvalidDataPathException {
    List<String> values = new ArrayList<>();
    for (String value : content) {
      values.add(substituteVariables(value, context));
    }
    return values;
  }

  /**
   * Converts bracket access to dot form, so data['a']['b'] becomes data.a.b; paths without "['"
   * are returned as they are.
   */
  public static String replaceJSStyleBrackets(String path) {
    if (path.contains("['")) {
      String res = StringUtils.replaceEachRepeatedly(path, new String[] { "['", "']['", "']" },
              new String[] { ".", ".", "" });
      if (res.startsWith(".")) {
        res = res.substring(1);
      }
      if (res.endsWith(".")) {
        res = StringUtils.substringBeforeLast(res, ".");
      }
      res = StringUtils.replace(res, "..", ".");
      return res;
    }
    else {
      return path;
    }
  }

  /**
   * Only the first "${" and the first "}" after it are examined, so "a ${x.y} b" yields "x.y"; if
   * the text between them is empty or holds a newline, space or '$', the result is absent even
   * when a later reference would be valid.
   */
  public static Optional<String> getVariable(String content) {
    if (Strings.isNullOrEmpty(content)) {
      return Optional.absent();
    }
    int start = StringUtils.indexOf(content, "${");
    if (start == -1) {
      return Optional.absent();
    }
    int end = StringUtils.indexOf(content, "}", start);
    if (end == -1) {
      return Optional.absent();
    }
    String variable = content.substring(start + 2, end);
    if (Strings.isNullOrEmpty(variable) || StringUtils.containsAny(variable, "\n $")) {
      return Optional.absent();
    }
    return Optional.of(variable);
  }

  /**
   * Each key replaces every literal "${key}" occurrence, null values become empty text, and keys
   * are handled in the map's iteration order.
   */
  public static String substituteVariables(String content, Map<String, String> properties) {
    String result = content;
    for (String key : properties.keySet()) {
      result = StringUtils.replace(result, StringUtils.join("${", key, "}"), Strings.nullToEmpty(properties.get(key)));
    }
    return result;
  }

  public static String substituteVariables(String content, IExecutionContext context)
          throws InvalidContextDataException, InvalidDataPathException {
    Optional<String> substituteVariable = getVariable(content);
    if (substituteVariable.isPresent()) {
      String variablePath = replaceJSStyleBrackets(substituteVariable.get());
      String variableName = getId(variablePath);
      // The data is looked up by the id alone, and anything after the id is navigated inside that
      // container.
      Optional<IDataContainer> data = context.getExecutionCache().getDataCache(variableName);
      if (!data.isPresent()) {
        throw new InvalidContextDataException(
                StringUtils.join("The variable id: ", variableName, " is refered to from variable substitution but it is not present in the execution. Please correct the test scenario to have a variable of that id or change the substitution"));
      }
      String value = null;

      if (!variableName.equals(variablePath)) {
        // For example, path "rec.a.b" with id "rec" gives sub path ".a.b", which is navigated as
        // "/a/b".
        String subPath = StringUtils.substringAfter(variablePath, variableName);
        List<IDataItem> resultData = DataPathNavigator.navigate(data.get(),
                DataPath.create(subPath.replace(".", "/")));
        if (resultData.size() == 0) {
          throw new InvalidDataPathException(StringUtils.join("The variable path: ", variablePath,
                  " is refered to from variable substitution but no value is not present   at runtime."));
        }
        // The path must reach exactly one item, and that item must carry a value.
        if (resultData.size() > 1 || !resultData.get(0).getValue().isPresent()) {
          throw new InvalidDataPathException(StringUtils.join("The variable path: ", variablePath,
                  " is refered to from variable substitution but the value is not a simple string and therefore it cannot be substituted"));
        }
        value = resultData.get(0).getValue().get();

      }
      else {

        // Without a sub path the container itself must carry a value; a valueless container with
        // children is rejected as not a simple string, and one without children is rejected as
        // missing.
        if (!data.get().getValue().isPresent()) {
          if (data.get().getDataChildren().size() > 0) {
            throw new InvalidDataPathException(StringUtils.join("The variable id: ", variableName,
                    " is refered to from variable substitution but the value is not a simple string and therefore it cannot be substituted"));
          }
          else {
            throw new InvalidDataPathException(StringUtils.join("The variable id: ", variableName,
                    " is refered to from variable substitution but no value is not present at runtime."));
          }
        }
        value = data.get().getValue().get();
      }

      // The original reference text, not the normalised path, is replaced, so every occurrence of
      // the same reference is filled at once before recursing for the next reference.
      String substituteString = StringUtils.join("${", substituteVariable.get(), "}");

      String newContent = StringUtils.replace(content, substituteString, value);
      return substituteVariables(newContent, context);
    }
    return content;
  }

  /**
   * The dot is checked first, so a name is cut at its first "." when it has one, and otherwise at
   * its first "[".
   */
  public static String getId(String variableName) {
    if (variableName.contains(".")) {
      return StringUtils.substringBefore(variableName, ".");
    }
    else if (variableName.contains("[")) {
      return StringUtils.substringBefore(variableName, "[");
    }
    else {
      return variableName;
    }

  }
}
