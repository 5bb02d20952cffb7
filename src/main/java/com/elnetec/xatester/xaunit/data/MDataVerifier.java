/*
 * Checks a parsed tree of data items against a metadata description of the expected fields and
 * reports the first mismatch. The mapMData overloads walk both trees side by side and attach each
 * metadata node to the data items whose names match it. The checkConform overloads walk the
 * metadata children in order and expect the data children in the same order, each repeated up to
 * its count. Each matched item is then checked against its type, and structures recurse through
 * checkConformStructure. After the order and type checks pass, checkRedefines requires exactly one
 * active field per redefine group, and any failure ends the walk at once as an Optional<Problem>.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.util.HexUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MDataVerifier
{

  /**
   * Private so that the class, which holds only static methods, cannot be instantiated.
   */
  private MDataVerifier()
  {
    //Not used
  }

  /**
   * Attaches the container metadata to the container, then maps the child lists by position using
   * the list overload.
   */
  public static void mapMData(MDataContainer mData, IDataContainer data)
  {
    data.setMDataContainer(mData);
    mapMData(mData.getChildren(), data.getChildren());
  }

  /**
   * Only an item whose name is present and equal to the metadata name gets the metadata; a
   * mismatch or an unnamed item is left unmapped without any report, because the checkConform
   * methods report those cases.
   */
  public static void mapMData(MData mData, IDataItem data)
  {
    if (data.getName().isPresent() && mData.getName().equals(data.getName().get()))
    {
      data.setMData(mData);
      switch (mData.getType().getType())
      {
        case Structure:
          // A structure in one-input-field mode carries all its children's data in its own single
          // value, so there are no nested items to map.
          if (!mData.isUseOneInputField())
          {
            mapMData(mData.getChildren(), data.getDataChildren());
          }
          break;
        default:
          break;
      }

    }
    else
    {
      return;
    }
  }

  /**
   * Maps by position with a shared pointer into the data list, and each metadata child consumes up
   * to its count of items; for example, metadata A (count 2) and B (count 1) against data [A, A,
   * B] map items 0 and 1 to A and item 2 to B. An item whose name does not match is still
   * consumed, because the pointer advances regardless.
   */
  private static void mapMData(List<MData> mDatas, List<IDataItem> datas)
  {
    int pointer = 0;
    for (int i = 0; i < mDatas.size(); i++)
    {
      // This guards on i, and the inner loop also stops when the pointer reaches the end of the
      // data list.
      if (datas.size() > i)
      {
        MData mChild = mDatas.get(i);
        List<IDataItem> values = new ArrayList<IDataItem>();
        // A one-input-field child occupies exactly one data item whatever its count.
        int mChildCount = mChild.isUseOneInputField() ? 1 : mChild.getCount();
        for (int j = 0; j < mChildCount && pointer < datas.size(); j++)
        {
          IDataItem child = datas.get(pointer);
          pointer++;
          mapMData(mChild, child);
          values.add(child);
        }
      }
    }
  }


  /**
   * Returns true only when the item has no value and at least one child that is not a
   * ReplaceableDataItem. An item with a value, or with no children, or with only replaceable
   * children, yields false, so scalar types can reject real nesting.
   */
  private static boolean containsIllegalChildren(IDataItem data)
  {
    if (!data.getValue().isPresent())
    {
      for (IDataItem child : data.getDataChildren())
      {

        if (child instanceof ReplaceableDataItem)
        {
          continue;
        }
        else
        {
          return true;
        }
      }
    }
    else
    {
      return false;
    }
    return false;
  }

  /**
   * Entry point for a whole component; if the metadata has no container, nothing is checked. When
   * it does, the component must have a data container, because Guava's Optional.get throws
   * IllegalStateException on an absent value.
   */
  public static Optional<Problem> checkConform(MComponentData mComponentData, IComponent component)
  {
    if (mComponentData.getMDataContainer().isPresent())
    {
      Optional<Problem> problem = checkConform(mComponentData.getMDataContainer().get(), component.getDataContainer().get());
      if (problem.isPresent())
      {
        return problem;
      }
    }
    return Optional.absent();
  }

  /**
   * Uses count as the index of the next unconsumed data child while walking the metadata children
   * in order; the first problem found is returned at once.
   */
  public static Optional<Problem> checkConform(MDataContainer mData, IDataContainer data)
  {
    int count = 0;
    for (MData mChild : mData.getChildren())
    {
      int mChildCount = mChild.isUseOneInputField() ? 1 : mChild.getCount();
      // The data list is exhausted before this metadata child, so the problem carries no data item
      // and the container's line number.
      if (data.getDataChildren().size() < count + 1)
      {
        return Optional.of(
            new Problem(mChild, null, "No data item with name:" + mChild.getName() + " was found under the item:" + mData.getName(),
                data.getLineNumber()));
      }
      IDataItem firstChild = data.getDataChildren().get(count);
      // A replaceable item at the expected position ends the whole check as passed; later children
      // and the redefines check are not examined.
      if (firstChild instanceof ReplaceableDataItem)
      {
        return Optional.absent();
      }
      // The item at the current position must carry this metadata child's name; an unnamed item is
      // reported as NO NAME.
      if (!firstChild.getName().isPresent() || !(mChild.getName().equals(firstChild.getName().get())))
      {
        return Optional.of(new Problem(mChild, firstChild, "Data item with " + (firstChild.getName().isPresent() ? "name:"
            + firstChild.getName().get() : "NO NAME") + " is in invalid position under the item:" + mData.getName() + ". An item with name:"
            + mChild.getName() + " was expected", firstChild.getLineNumber()));
      }
      List<IDataItem> childs = new ArrayList<IDataItem>();
      // The scan starts at the current position and skips non-matching items, so a matching item
      // further along is also checked and counted. With metadata A (count 2), B and data [A, B,
      // A], A collects items 0 and 2, count becomes 2, and B then finds A at index 2 and reports
      // it as in an invalid position.
      for (int i = count; i < data.getDataChildren().size(); i++)
      {
        IDataItem child = data.getDataChildren().get(i);
        if (child.getName().isPresent() && mChild.getName().equals(child.getName().get()))
        {
          Optional<Problem> problem = checkConform(mChild, child);
          if (problem.isPresent())
          {
            return problem;
          }
          else
          {
            childs.add(child);
          }
          // Stops once the child's count is reached; for A with count 1 and data [A, A], only
          // index 0 is consumed and the second A is reported below as too many.
          if (childs.size() == mChildCount)
          {
            break;
          }
        }
      }
      count += childs.size();
    }
    // Whatever lies at or after count was not consumed by any metadata child, and the first such
    // item is reported, with its name when it has one.
    if (count < data.getDataChildren().size())
    {
      IDataItem firstWrong = data.getDataChildren().get(count);
      if (firstWrong.getName().isPresent())
      {
        return Optional.of(new Problem(mData, firstWrong,
            "Too many children under the item:" + mData.getName() + ". The element with name: " + firstWrong.getName().get() + " was not expected",
            firstWrong.getLineNumber()));
      }
      return Optional.of(new Problem(mData, firstWrong, "Too many children under the item:" + mData.getName() + ".", firstWrong.getLineNumber()));
    }
    // Redefine rules are checked only after the order and per-item checks have passed for every
    // child.
    return checkRedefines(mData.getChildren(), data.getDataChildren());
  }


  /**
   * Collects every item with the metadata's name from anywhere in the list, keeping their order;
   * unnamed items never match.
   */
  private static List<IDataItem> getDataItems(MData mData, List<IDataItem> items)
  {
    List<IDataItem> childs = new ArrayList<IDataItem>();
    for (int i = 0; i < items.size(); i++)
    {
      IDataItem child = items.get(i);
      if (child.getName().isPresent() && mData.getName().equals(child.getName().get()))
      {
        childs.add(child);
      }
    }
    return childs;
  }

  /**
   * Validates one item against its metadata; the names must match first, and then the type decides
   * which checks apply.
   */
  public static Optional<Problem> checkConform(MData mData, IDataItem data)
  {
    if (data.getName().isPresent() && mData.getName().equals(data.getName().get()))
    {
      // In one-input-field mode the item holds every repetition, so the limits are multiplied by
      // count; for example, type length 5 with count 3 gives a length of 15.
      int length = mData.isUseOneInputField() ? mData.getType().getLength() * mData.getCount() : mData.getType().getLength();
      int bytes = mData.isUseOneInputField() ? mData.getType().getBytes() * mData.getCount() : mData.getType().getBytes();
      // Binary and packed numerics take their limit from the digit length, and every other type
      // takes it from the byte size.
      int maxLength = (mData.getType().getType().equals(MDataType.Type.NumericBinary) || mData.getType().getType().equals(MDataType.Type.NumericPacked))
          ? length
          : bytes;
      // A hexed item, or a Hex-typed item with a value, is checked as hex text with two characters
      // per byte; for example, a maxLength of 4 allows up to 8 characters. A non-empty trimmed
      // value returns here and skips the type switch, so only absent values or values that trim to
      // empty reach the switch.
      if ((data.isHexed() || (mData.getType().getType() == MDataType.Type.Hex)) && data.getValue().isPresent())
      {
        String value = data.getValue().get().trim();
        if (value.length() > 2 * maxLength)
        {
          return Optional.of(new Problem(mData, data,
              StringUtils.join("Length of text is too long for data item:", mData.getName(), ". Max length for hexed content is ", 2 * bytes),
              data.getLineNumber()));
        }
        else if (value.length() > 0)
        {
          return HexUtil.isHex(value) ? Optional.<Problem>absent()
              : Optional.of(new Problem(mData, data, "Data item must only contain hexadecimal characters when marked as hex.", data.getLineNumber()));
        }
      }
      switch (mData.getType().getType())
      {
        // For Character, a value starting with "=" or containing "${" skips the length checks. Any
        // other value must lie between minLength and length; for example, with length 10 and
        // minLength 2, "A" is too short.
        case Character:
          if (data.getValue().isPresent())
          {
            if (!data.getValue().get().startsWith("=") && !data.getValue().get().contains("${"))
            {
              if (data.getValue().get().length() > length)
              {
                return Optional.of(new Problem(mData, data,
                    "Length of text is too long for data item:" + mData.getName() + ". Max length is " + length, data.getLineNumber()));
              }
              else if (data.getValue().get().length() < mData.getMinLength())
              {
                return Optional.of(new Problem(mData, data,
                    "Length of text is too small for data item:" + mData.getName() + ". Min length is " + mData.getMinLength(), data.getLineNumber()));
              }
            }
            return Optional.absent();
          }
          else
          {
            // With no value, nested items other than replaceable ones make the item invalid.
            if (containsIllegalChildren(data))
            {
              return Optional.of(new Problem(mData, data,
                  "Data item:" + mData.getName() + " is not a valid Character. It contains nested data items", data.getLineNumber()));
            }
          }
          return Optional.absent();
        // Reached for a Hex type only when the value is absent or trims to empty. The raw
        // untrimmed length is compared with length, and non-empty text must be hex.
        case Hex:
          if (data.getValue().isPresent())
          {
            if (data.getValue().get().length() > length)
            {
              return Optional.of(new Problem(mData, data,
                  "Length of text is too long for data item:" + mData.getName() + ". Max length is " + mData.getType().getLength(), data.getLineNumber()));
            }
            else if (data.getValue().get().length() > 0 && !HexUtil.isHex(data.getValue().get()))
            {
              return Optional.of(new Problem(mData, data, "Value is not a valid hex string", data.getLineNumber()));
            }
            else
            {
              return Optional.absent();
            }
          }
          else
          {
            if (containsIllegalChildren(data))
            {
              return Optional.of(new Problem(mData, data,
                  "Data item:" + mData.getName() + " is not a valid Hex. It contains nested data items", data.getLineNumber()));
            }
            return Optional.absent();
          }

        // Every numeric kind shares this branch. The type object must be an MNumericDataType, or
        // the cast throws ClassCastException.
        case NumericBinary:
        case NumericPacked:
        case NumericDisplay:
        case NumericEdited:
        case Ordinal:
          MNumericDataType numericType = (MNumericDataType) mData.getType();
          if (data.getValue().isPresent())
          {
            // An empty value is accepted without any numeric check.
            if (data.getValue().get().length() == 0)
            {
              return Optional.absent();
            }
            String dataStr = data.getValue().get();
            // A value starting with "=" or containing "$" skips every numeric check below; note
            // that this test uses "$" rather than the "${" used for Character.
            if (!data.getValue().get().startsWith("=") && !data.getValue().get().contains("$"))
            {

              // For NumericEdited, the limit is bytes characters plus one for the decimal point
              // when decimals are declared. With bytes 6 and decimals 2 the limit is 7, so
              // "-123.45" passes.
              if ((mData).getType().getType() == MDataType.Type.NumericEdited)
              {
                // Numeric Edited

                int realLength = numericType.getBytes();
                if (numericType.getDecimals() > 0)
                  realLength++;


                if (dataStr.length() > realLength)
                {
                  return Optional.of(new Problem(mData, data,
                      StringUtils.join("NumericEdited data value has too many characters (including sign and decimal point) for data item:",
                          mData.getName(), ". It has ", dataStr.length(), " characters but must have maximum ", realLength),
                      data.getLineNumber()));
                }

                // Counts digits by removing signs, points and exponent letters; "-123.45" gives 7
                // - 1 - 1 = 5. A signed type reserves one byte for the sign, so the limit is bytes
                // - 1, which is 5 here.
                int realLengthDigits =
                    (dataStr.length() - StringUtils.countMatches(dataStr, "+") - StringUtils.countMatches(dataStr, "-")
                        - StringUtils.countMatches(dataStr, ".") - StringUtils.countMatches(dataStr, "E") - StringUtils.countMatches(dataStr, "e"));
                if (numericType.isSigned())
                {
                  if (realLengthDigits > numericType.getBytes() - 1)
                  {
                    return Optional.of(new Problem(mData, data,
                        StringUtils.join("NumericEdited data value has too many numbers (excluding sign and decimal point) for data item:", mData.getName(),
                            ". It has ", realLengthDigits, " number but must have maximum ", numericType.getBytes() - 1),
                        data.getLineNumber()));
                  }
                }
                else if (realLengthDigits > numericType.getBytes())
                {
                  return Optional.of(new Problem(mData, data,
                      StringUtils.join("NumericEdited data value has too many numbers (excluding sign and decimal point) for data item:", mData.getName(),
                          ". It has ", realLengthDigits, " number but must have maximum ", numericType.getBytes()),
                      data.getLineNumber()));
                }

                // With a separate sign, a leading-sign type rejects a trailing sign, and a
                // trailing-sign type rejects a leading one.
                if (numericType.isSignSeparatorPresent())
                {
                  if (numericType.getSignPosition().equals(MNumericDataType.SignPositionType.LEADING)
                      && (dataStr.endsWith("-") || dataStr.endsWith("+")))
                  {
                    return Optional.of(new Problem(mData, data,
                        "Sign Leading NumericEdited item: " + mData.getName() + " has invalid trailing sign as separator", data.getLineNumber()));
                  }
                  else if (numericType.getSignPosition().equals(MNumericDataType.SignPositionType.TRAILING)
                      && (dataStr.startsWith("-") || dataStr.startsWith("+")))
                  {
                    return Optional.of(new Problem(mData, data,
                        "Sign Trailing NumericEdited item: " + mData.getName() + " has invalid leading sign as separator", data.getLineNumber()));

                  }
                }

                // Signs are removed before counting decimals; "-123.45" becomes "123.45", which
                // has 2 decimals.
                String dataStrWithoutsign = dataStr.replace("-", "");
                dataStrWithoutsign = dataStrWithoutsign.replace("+", "");
                int realDecimals = StringUtils.substringAfter(dataStrWithoutsign, ".").length();
                if (realDecimals > numericType.getDecimals())
                {
                  return Optional.of(new Problem(mData, data,
                      "NumericEdited data value has too many decimals for data item:" + mData.getName() + ". It has " + realDecimals
                          + " decimal but must have " + numericType.getDecimals(),
                      data.getLineNumber()));
                }

                // After signs and points are removed, the regex mainly rejects non-digit
                // characters other than an exponent; for example, "12a" fails.
                String dataStrWithoutsignAndDccimals = dataStrWithoutsign.replace(".", "");

                if (!dataStrWithoutsignAndDccimals.isEmpty())
                {
                  if (!dataStrWithoutsignAndDccimals.trim().matches("((\\+)|(\\-))?[0-9]*(\\.[0-9]*)?((E|e)((\\+)|(\\-))?[0-9]*)?"))
                  {
                    return Optional.of(new Problem(mData, data,
                        "Data value is not a valid numeric value. Must follow the regex: ((\\+)|(\\-))?[0-9]*(\\.[0-9]*)?((E|e)((\\+)|(\\-))?[0-9]*)?",
                        data.getLineNumber()));
                  }
                }
              }
              else
              {
                // Every other numeric kind must match the pattern of an optional sign, digits, an
                // optional fraction and an optional exponent.
                if (!dataStr.matches("((\\+)|(\\-))?[0-9]*(\\.[0-9]*)?((E|e)((\\+)|(\\-))?[0-9]*)?"))
                {
                  return Optional.of(new Problem(mData, data,
                      "Data value is not a valid numeric value. Must follow the regex: ((\\+)|(\\-))?[0-9]*(\\.[0-9]*)?((E|e)((\\+)|(\\-))?[0-9]*)?",
                      data.getLineNumber()));
                }
                if (!numericType.isSigned() && dataStr.startsWith("-"))
                {
                  return Optional.of(new Problem(mData, data,
                      "Data value cannot be negative for the non-signed data type: " + mData.getName(), data.getLineNumber()));
                }

                // With no declared decimals, a point is accepted only together with an exponent,
                // and the digit count is compared with the type length.
                if (numericType.getDecimals() < 1)
                {
                  if (dataStr.contains(".") && !dataStr.toLowerCase().contains("e"))
                  {
                    return Optional.of(new Problem(mData, data,
                        "Data value has a decimal separator but is declared as a datatype without decimals ", data.getLineNumber()));
                  }
                  int realLength = (dataStr.length() - StringUtils.countMatches(dataStr, "+") - StringUtils.countMatches(dataStr, "-")
                      - StringUtils.countMatches(dataStr, ".") - StringUtils.countMatches(dataStr, "E") - StringUtils.countMatches(dataStr, "e"));

                  if (realLength > numericType.getLength())
                  {
                    // For NumericBinary without an exponent, excess digits alone are not an error;
                    // MDataVerifierNumericBinary.checkValueRange decides instead. For example,
                    // with length 3, "1234" goes to that range check for binary but is rejected as
                    // too many digits for any other kind.
                    if (numericType.getType() == MDataType.Type.NumericBinary && !(dataStr.toUpperCase().contains("E")))
                    {
                      Optional<Problem> problems = MDataVerifierNumericBinary.checkValueRange(mData, data, numericType, dataStr);
                      if (problems.isPresent())
                      {
                        return problems;
                      }
                    }
                    else
                    {
                      return Optional.of(new Problem(mData, data,
                          "Numeric data value has too many digits for data item:" + mData.getName() + ". It has " + realLength
                              + " digits but must have maximum " + numericType.getLength(),
                          data.getLineNumber()));
                    }
                  }
                }
                else
                {

                  // Decimals are the characters after the first point. Integer digits are the
                  // characters before it minus signs, and the whole string counts when there is no
                  // point; for example, "-12.3" gives 1 decimal and 2 digits.
                  int realDecimals = StringUtils.substringAfter(dataStr, ".").length();
                  int realNumbers = StringUtils.substringBefore(dataStr, ".").length() - StringUtils.countMatches(dataStr, "+")
                      - StringUtils.countMatches(dataStr, "-");
                  if (realDecimals > numericType.getDecimals())
                  {
                    return Optional.of(new Problem(mData, data,
                        "Numeric data value too many decimals for data item:" + mData.getName() + ". It has " + realDecimals + " decimal but must have "
                            + numericType.getDecimals(),
                        data.getLineNumber()));
                  }

                  // The integer-digit limit uses the derived length, which is multiplied by count
                  // in one-input-field mode; binary types instead get the value range check below.
                  if (numericType.getType() != MDataType.Type.NumericBinary && realNumbers > length)
                  {
                    return Optional.of(new Problem(mData, data,
                        "Numeric data value has too many digits for data item:" + mData.getName() + ". It has " + realNumbers
                            + " digits without decimals but must have " + length,
                        data.getLineNumber()));
                  }


                  // minLength limits the integer-part digits only; for example, with minLength 3,
                  // "12.50" has 2 digits and fails.
                  if (realNumbers < mData.getMinLength())
                  {
                    return Optional.of(new Problem(mData, data,
                        "Numeric data value has too few digits for data item:" + mData.getName() + ". It has " + realNumbers
                            + " digits without decimals but must have minimum " + mData.getMinLength(),
                        data.getLineNumber()));
                  }

                  if (numericType.getType() == MDataType.Type.NumericBinary && !(dataStr.toUpperCase().contains("E")))
                  {
                    Optional<Problem> problems = MDataVerifierNumericBinary.checkValueRange(mData, data, numericType, dataStr);
                    if (problems.isPresent())
                    {
                      return problems;
                    }
                  }
                }
              }
            }

            return Optional.absent();
          }
          else
          {
            if (containsIllegalChildren(data))
            {
              return Optional.of(new Problem(mData, data,
                  "Data item:" + mData.getName() + " is not a valid numeric value. It contains nested data items", data.getLineNumber()));
            }
            else
            {
              return Optional.absent();
            }
          }

        case Structure:
          return checkConformStructure(mData, data);
        // The pointer's reference must name a direct child of the nearest enclosing container,
        // found by climbing the parents; the item's own value is not examined. An empty reference,
        // or no container above the metadata, passes.
        case Pointer:
          String value = ((MPointerDataType) mData.getType()).getReference();
          if (!Strings.isNullOrEmpty(value))
          {
            Optional<MDataContainer> container = getMDataContainer(mData);
            if (container.isPresent())
            {
              boolean ok = false;
              for (MData top : container.get().getChildren())
              {
                if (top.getName().equals(value))
                {
                  ok = true;
                  break;
                }
              }
              if (!ok)
              {
                return Optional.of(new Problem(mData, data,
                    "Data item:" + mData.getName() + " is not a valid pointer. Its value must reference a name of a top-level data item. The name '"
                        + value + "' does not exist",
                    data.getLineNumber()));
              }
            }
          }

          return Optional.absent();
        // A Bit value is checked only against the length; its characters are not inspected.
        case Bit:
          if (data.getValue().isPresent())
          {
            if (data.getValue().get().length() > length)
            {
              return Optional.of(new Problem(mData, data,
                  "Length of text is too long for data item:" + mData.getName() + ". Max length is " + mData.getType().getLength(), data.getLineNumber()));
            }
            else
            {
              return Optional.absent();
            }
          }
          else
          {
            if (containsIllegalChildren(data))
            {
              return Optional.of(new Problem(mData, data,
                  "Data item:" + mData.getName() + " is not a valid Bit. It contains nested data items", data.getLineNumber()));
            }
            else
            {
              return Optional.absent();
            }
          }

        // Any type kind not handled above is reported as unsupported rather than passed.
        default:
          return Optional.of(new Problem(mData, data, "Data item type is not supported: " + mData.getType().getType(), data.getLineNumber()));
      }
    }
    else
    {
      // Reached when the item is unnamed or carries another name.
      return Optional.of(new Problem(mData, data, "Name of dataItem is not correct", data.getLineNumber()));
    }
  }

  /**
   * Validates a structure item. In one-input-field mode its single value holds all the children's
   * data; otherwise its children are walked in order like a container's. Callers reach it after
   * the name check, and the messages below read data.getName().get(), so the name must be present.
   */
  public static Optional<Problem> checkConformStructure(MData mData, IDataItem data)
  {
    if (mData.isUseOneInputField())
    {
      if (!data.getValue().isPresent())
      {
        return Optional.of(new Problem(mData, data, "Data item with name:" + data.getName().get()
            + " is a data structure defined to be used as input for all its children. It must contain data for its children but it has no value",
            data.getLineNumber()));
      }
      // A value starting with "=" or containing "${" is not length-checked.
      if (!data.getValue().get().startsWith("=") && !data.getValue().get().contains("${"))
      {
        int length = data.getValue().get().length();
        int totalLength = 0;
        for (MData mChild : mData.getChildren())
        {
          // A nested structure cannot be packed into one value, so any Structure child fails,
          // reusing the no-value message.
          if (mChild.getType().getType() == MDataType.Type.Structure)
          {
            return Optional.of(new Problem(mData, data, "Data item with name:" + data.getName().get()
                + " is a data structure defined to be used as input for all its children. It must contain data for its children but it has no value",
                data.getLineNumber()));
          }
          // The maximum is the sum of each child's length times its count; for example, X (length
          // 3, count 2) and Y (length 4, count 1) allow 10 characters, so an 11-character value is
          // too long.
          totalLength += mChild.getType().getLength() * mChild.getCount();
        }
        if (length > totalLength)
        {
          return Optional.of(new Problem(mData, data,
              StringUtils.join("Data item with name:", data.getName().get(),
                  " is a data structure defined to be used as input for all its children. Its value is too long. It is ", length,
                  " while maximum length is ", totalLength),
              data.getLineNumber()));
        }
        else if (length < mData.getMinLength())
        {
          return Optional.of(new Problem(mData, data,
              StringUtils.join("Data item with name:", data.getName().get(),
                  " is a data structure defined to be used as input for all its children. Its value is too short. It is ", length,
                  " while minimum length is ", mData.getMinLength()),
              data.getLineNumber()));
        }
      }
      return Optional.absent();
    }
    // Same ordered walk as the container check. The difference is that a replaceable item at a
    // mismatched position does not end the check.
    int count = 0;
    for (MData mChild : mData.getChildren())
    {
      int mChildCount = mChild.isUseOneInputField() ? 1 : mChild.getCount();
      // The problem points at the structure item and its line, since no child item exists at this
      // position.
      if (data.getDataChildren().size() < count + 1)
      {
        return Optional.of(new Problem(mChild, data,
            "No data item with name:" + mChild.getName() + " was found under the item:" + mData.getName(), data.getLineNumber()));
      }
      IDataItem firstChild = data.getDataChildren().get(count);
      if (!firstChild.getName().isPresent() || !(mChild.getName().equals(firstChild.getName().get())))
      {
        // A replaceable item takes the place of the expected metadata child. For metadata A, B
        // with data [R, B], A is skipped with R consumed, and B then matches index 1.
        if (!(firstChild instanceof ReplaceableDataItem))
        {
          return Optional.of(new Problem(mChild, firstChild, "Data item with name:"
              + (firstChild.getName().isPresent() ? firstChild.getName().get() : "None") + " is in invalid position under the item:" + mData.getName()
              + ". An item with name:" + mChild.getName() + " was expected", firstChild.getLineNumber()));
        }
        else
        {
          count++;
          continue;
        }
      }
      List<IDataItem> childs = new ArrayList<IDataItem>();
      for (int i = count; i < data.getDataChildren().size(); i++)
      {
        IDataItem child = data.getDataChildren().get(i);
        if (child.getName().isPresent() && mChild.getName().equals(child.getName().get()))
        {
          // Each matching child is validated recursively through the item check, which sends
          // nested structures back into this method.
          Optional<Problem> problem = checkConform(mChild, child);
          if (problem.isPresent())
          {
            return problem;
          }
          else
          {
            childs.add(child);
          }
          if (childs.size() == mChildCount)
          {
            break;
          }
        }
      }
      count += childs.size();
    }
    if (count < data.getDataChildren().size())
    {
      IDataItem firstWrong = data.getDataChildren().get(count);
      // An unnamed leftover item is reported without a name.
      return Optional.of(new Problem(mData, firstWrong,
          "Too many children under the item:" + mData.getName() + ". The element with name: "
              + (firstWrong.getName().isPresent() ? firstWrong.getName().get() : "None") + " was not expected",
          firstWrong.getLineNumber()));
    }
    return checkRedefines(mData.getChildren(), data.getDataChildren());
  }

  /**
   * For each field with redefines, every item of that field must share one active state, and so
   * must the items of each redefine. Counting the field and each redefine as active by their first
   * item, exactly one may be active. For example, an active field F plus an active redefine G
   * gives 2 and is reported, and all deactive gives 0.
   */
  protected static Optional<Problem> checkRedefines(List<MData> mDatas, List<IDataItem> datas)
  {
    for (MData mData : mDatas)
    {
      if (DataItemUtil.hasRedefines(mData))
      {
        List<IDataItem> childs = getDataItems(mData, datas);
        // A field with redefines and no matching data item, such as one whose slot a replaceable
        // item took, is not checked.
        if (childs.isEmpty())
        {
          continue;
        }
        // The first item stands for the whole field, which is valid because the loop below rejects
        // mixed states.
        int activeCount = childs.get(0).isDeactive() ? 0 : 1;
        if (childs.size() > 0)
        {
          for (IDataItem child : childs)
          {
            if (child.isDeactive() != childs.get(0).isDeactive())
            {
              return Optional
                  .of(new Problem(mData, childs.get(0),
                      StringUtils.join("The field:", mData.getName(), " that has a count of ", mData.getCount(),
                          " has a combination of active and inactive items. All items must be either active or deactive"),
                      child.getLineNumber()));

            }
          }
        }
        // A redefine with no items adds nothing to the active count.
        for (MData mRedefine : DataItemUtil.getRedefines(mData))
        {
          List<IDataItem> redefineDatas = getDataItems(mRedefine, datas);
          for (IDataItem child : redefineDatas)
          {
            if (child.isDeactive() != redefineDatas.get(0).isDeactive())
            {
              // A mixed redefine is reported against the original field and its first item, using
              // the offending redefine item's line.
              return Optional
                  .of(new Problem(mData, childs.get(0),
                      StringUtils.join("The field:", mData.getName(), " that has a count of ", mData.getCount(),
                          " has a combination of active and inactive items. All items must be either active or deactive"),
                      child.getLineNumber()));

            }
          }
          if (redefineDatas.size() > 0)
          {
            if (!redefineDatas.get(0).isDeactive())
            {
              activeCount++;
            }
          }
        }
        if (activeCount == 0)
        {
          return Optional
              .of(new Problem(mData, childs.get(0),
                  "The field:" + mData.getName() + " has redefines and there must be one active field. Currently there are no active fields",
                  childs.get(0).getLineNumber()));
        }
        else if (activeCount > 1)
        {
          return Optional
              .of(new Problem(mData, childs.get(0),
                  "The field:" + mData.getName() + " has redefines and there must only be one active field. Currently there are " + activeCount
                      + " fields",
                  childs.get(0).getLineNumber()));
        }
      }
    }
    return Optional.absent();
  }


  /**
   * Climbs parent links until a container is reached; a parent that is neither a container nor
   * metadata ends the climb with absent.
   */
  private static Optional<MDataContainer> getMDataContainer(MData mData)
  {
    if (mData.getParent() instanceof MDataContainer)
    {
      return Optional.of((MDataContainer) mData.getParent());
    }
    else if (mData.getParent() instanceof MData)
    {
      return getMDataContainer((MData) mData.getParent());
    }
    return Optional.absent();
  }

  /**
   * Holds the metadata, the offending item (null when no item exists at the expected position),
   * the message and the line to report.
   */
  public static class Problem
  {
    MData mData;
    IDataItem data;
    String message;
    int lineNumber;

    public Problem(MData mData, IDataItem data, String message, int lineNumber)
    {
      this.mData = mData;
      this.data = data;
      this.message = message;
      this.lineNumber = lineNumber;
    }

    public IDataItem getData()
    {
      return data;
    }

    /**
     * Returns the full toString text, so callers get the data path, name and value along with the
     * base message.
     */
    public String getMessage()
    {
      return toString();
    }

    public MData getMetaData()
    {
      return mData;
    }

    public int getLineNumber()
    {
      return lineNumber;
    }

    @Override
    public String toString()
    {
      // With no data item only the message is shown; otherwise the path from DataPathConstructor,
      // the item name ("--" when unnamed) and any value are appended.
      StringBuilder b = new StringBuilder();
      if (data == null)
      {
        b.append(message);
      }
      else
      {
        b.append(message)
            .append(". Data path:").append(DataPathConstructor.constructPath(data))
            .append(". DataItem name:")
            .append(data.getName().isPresent() ? data.getName().get() : "--");
        if (data.getValue().isPresent())
        {
          b.append(" value:").append(data.getValue().get());
        }
      }

      return b.toString();
    }

  }

}
