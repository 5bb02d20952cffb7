/*
 * Converts between a host XML form of data areas and the MData metadata tree with its IDataItem
 * values. The instance method fromHostXML pairs each Fa area under the root with a metadata child.
 * The recursive createDataItem overloads then consume F field elements from the front of a mutable
 * list, check each one's name, length, type, sign and decimals, and build data items. Fields that
 * carry a hex.Fv child are also collected in a per-instance list. The static toHostXML path first
 * checks conformance and indexes pointer types by lowercased reference, then emits one Fa element
 * per active area, holding the area id, extension, Use and field children built by map and the
 * create*Element helpers. The PL/I variant, chosen by toHostXMLString with type "pli", collects
 * fields in nested deques and orders them through populateRoot and ProcessAlignment.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataFactory.Builder;
import com.elnetec.xatester.xaunit.data.DataItemUtil;
import com.elnetec.xatester.xaunit.data.MBitDataType;
import com.elnetec.xatester.xaunit.data.MCharacterDataType;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MData.EncodingType;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.data.MDataType.Type;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.data.MDataVerifier.Problem;
import com.elnetec.xatester.xaunit.data.MNumericDataType;
import com.elnetec.xatester.xaunit.data.MNumericEditedDataType;
import com.elnetec.xatester.xaunit.data.MPointerDataType;
import com.elnetec.xatester.xaunit.exceptions.MetadataConformingException;
import com.elnetec.xatester.xaunit.util.HexUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Responsible to convert to and from the Host XML and the MData metadata structures.
 */
public class HostXMLMapper {
	/**
	 * Tag names of the children of a host F field element and of each Fa area element; reading and
	 * writing both use these same names, so changing one changes the wire format in both
	 * directions.
	 */
	public static final String FVALUE = "Fv";
	/**
	 * When a field carries this child instead of, or as well as, Fv, reading falls back to it for
	 * the value and adds the resulting item to the invalid data list.
	 */
	public static final String FVALUE_HEX = "hex.Fv";
	public static final String FLENGTH = "Fl";
	public static final String FTYPE = "Ft";
	public static final String FENCODING = "Fc";
	public static final String FNAME = "Fn";
	public static final String FIELD = "F";
	public static final String FDECIMALS = "Fdp";
	public static final String FSIGNED = "Fs";
	public static final String AREA_ID = "A";
	public static final String FAREA = "Fa";
	public static final String USE = "Use";
	public static final String FIELD_OPTIM = "Fd";
	/**
	 * Ft value written for, and required from, a pointer whose type is program assigned; other
	 * pointers use the pointer type's serialized name.
	 */
	public static final String POINTER_SELFASSIGNED_SERIALIZED = "X";
	/**
	 * Ft value marking a hexed value; on reading, it bypasses the type name check and all numeric
	 * attribute and decimal handling.
	 */
	public static final String HEX_MANUAL_SERIALIZED = "H";
	public static final String FIELD_VARYING_TYPE = "Fvt";
	public static final String FIELD_ALIGNED_TYPE = "Fat";

	/**
	 * Shared by toString and every XML string method: compact output, UTF-8 declared, text
	 * whitespace preserved, and empty elements written in their short form.
	 */
	public static XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat().setEncoding("UTF-8").setTextMode(Format.TextMode.PRESERVE)
			.setExpandEmptyElements(false));

	/**
	 * Filled by the reading path for each field that has a hex.Fv child; the shown code only adds
	 * to it, so items pile up over repeated reads on one instance.
	 */
	private final List<IDataItem> errorElements = new ArrayList<IDataItem>();

	/**
	 * Instances come from create(), and each one owns its own error list.
	 */
	protected HostXMLMapper() {
	}

	public static HostXMLMapper create() {
		return new HostXMLMapper();
	}

	/**
	 * Helper method to get the XML in string format
	 * 
	 * @param element the element
	 * @return the xml in string format
	 */
	public static String toString(Element element) {
		// Uses the shared compact outputter, so the result has no pretty-printing.
		return outputter.outputString(element);
	}

	/**
	 * Getter
	 * 
	 * @return the list of error data elements
	 */
	public List<IDataItem> getInvalidDataElements() {
		// Returns the live list, so callers see later additions and can change its contents.
		return this.errorElements;
	}

	/**
	 * Requires resolvedData, when it is non-null and non-empty, to have a child at each metadata
	 * index, since children are read by the same index i. Fields are consumed area by area, and
	 * each area must be used up exactly.
	 */
	public IDataContainer fromHostXML(Element hostXML, MDataContainer mDataContainer, IDataContainer resolvedData)
			throws MetadataConformingException {
		// check the return field, so the status fields are set correctly in the result
		List<Element> areas = new ArrayList<Element>();
		List<Element> hostAreas = hostXML.getChildren(FAREA);

		// True only when the last metadata child is the returning area; toHostXML writes that area
		// first, so reading has to undo that order.
		boolean isReturning = mDataContainer.getChildren().size() > 0
				&& mDataContainer.getChildren().get(mDataContainer.getChildren().size() - 1).isReturning();
		// Rotates the first host area to the end, so for example host areas [R, A, B] become [A,
		// B, R] to line up with the metadata order. With a single area there is nothing to move.
		if (isReturning && hostAreas.size() > 1) {
			// the returning area comes first in the host XML but is the last metadata child,
			// so move it to the end of the areas list
			for (int i = 1; i < hostAreas.size(); i++) {
				areas.add(hostAreas.get(i));
			}
			areas.add(hostAreas.get(0));
		} else {
			areas.addAll(hostAreas);
		}

		int redefinesCount = 0;
		for (int i = 0; i < mDataContainer.getChildren().size(); i++) {
			MData mData = mDataContainer.getChildren().get(i);
			// A null or empty resolved container gives null input for every child, so no area is
			// treated as deactivated.
			IDataItem inputData = resolvedData != null && !resolvedData.getChildren().isEmpty() ? resolvedData.getChildren().get(i) : null;
			// count areas which define redefines since in host XML no data will be present for a redefining field,
			// and deactivated areas since they are not sent to the host
			if (!Strings.isNullOrEmpty(mData.getRedefines()) || (inputData != null && inputData.isDeactive())) {
				redefinesCount++;
			}
		}

		// Redefining and deactivated areas get no host area, so the expected count is the metadata
		// child count minus those areas; the message reports the full child count as the expected value.
		if (areas.size() != mDataContainer.getChildren().size() - redefinesCount) {
			throw new MetadataConformingException("Number of data areas from the host XML does not match the expected number from the metadata "
					+ "definition. Actual:" + areas.size() + " Expected:" + mDataContainer.getChildren().size());
		}

		List<IDataItem> items = new ArrayList<IDataItem>();

		int counter = 0;
		for (int i = 0; i < mDataContainer.getChildren().size(); i++) {
			MData mData = mDataContainer.getChildren().get(i);
			IDataItem inputData = resolvedData != null && !resolvedData.getChildren().isEmpty() ? resolvedData.getChildren().get(i) : null;
			// A deactivated input area is copied unchanged and consumes no host area, so the area
			// counter only advances for active areas. A redefining area has no host area either and
			// keeps its input, if there is one.
			if (inputData != null && inputData.isDeactive()) {
				// The copy keeps the user's deactivated value as it is, and no host area is
				// consumed for it.
				items.add(DataFactory.createBuilder().fromExisting(inputData).build());
			} else if (!Strings.isNullOrEmpty(mData.getRedefines())) {
				if (inputData != null) {
					items.add(DataFactory.createBuilder().fromExisting(inputData).build());
				}
			} else {
				// The counter advances only for areas that consume a host area, so it can lag
				// behind i.
				Element areaEl = areas.get(counter);
				// A copy is taken because createDataItem removes each consumed element from the
				// front; removing from the copy leaves the JDOM tree untouched.
				List<Element> elements = Lists.newArrayList(areaEl.getChildren(FIELD));

				List<IDataItem> childs = createDataItem(elements, mData, inputData, 0);
				// Any element left over means the host sent more fields than the metadata for this
				// area describes.
				if (elements.size() > 0) {
					throw new MetadataConformingException(
							"Unexpected Host XML elements count:" + elements.size() + ". No more elements were expected");
				}
				items.addAll(childs);

				counter++;
			}
		}

		return DataContainer.create(items);
	}

	/**
	 * Parses the text and reads it with no resolved data, so no area is skipped as deactivated and
	 * no variable-length value conversion happens, since that conversion needs input data.
	 */
	public IDataContainer fromHostXMLString(String hostXML, MDataContainer mDataContainer)
			throws MetadataConformingException, JDOMException, IOException {
		SAXBuilder saxBuilder = new SAXBuilder();
		// external entities and DTDs are not resolved
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Malformed XML surfaces as a JDOMException before any mapping starts.
		Element root = saxBuilder.build(new StringReader(hostXML)).getRootElement();

		return fromHostXML(root, mDataContainer, null);
	}

	/**
	 * Returns one item per occurrence of mData (getCount times) and removes every field element it
	 * uses from the front of hostElements, so callers see the remaining fields.
	 * parentDataItemCounter is an Integer parameter that is only increased locally and passed on,
	 * so changes never reach the caller.
	 */
	private List<IDataItem> createDataItem(List<Element> hostElements, MData mData, IDataItem inputData, Integer parentDataItemCounter)
			throws MetadataConformingException {
		List<IDataItem> items = new ArrayList<IDataItem>();

		// A deactivated input is copied unchanged and consumes no host element.
		if (inputData != null && inputData.isDeactive()) {
			items.add(DataFactory.createBuilder().fromExisting(inputData).build());
			return items;
		}

		// Reached when the host sent fewer fields than the metadata requires.
		if (hostElements.size() == 0) {
			throw new MetadataConformingException("Unexpected end of Host XML elements. More elements were expected. The Data element "
					+ mData.getName() + " cannot be initialised.");
		}

		// there is 1:n relationship between host XML elements and the metadata fields for use of 1 input field
		// so the metadata element is compressed and uses 1 input field to contain all these values
		if (mData.isUseOneInputField()) {
			// A compressed structure takes the Fv text of every remaining element and clears the
			// list, so it must be the last consumer of this area's fields.
			if (mData.getType().getType() == Type.Structure) {
				StringBuilder values = new StringBuilder();
				// process all remaining elements
				for (Element element : hostElements) {
					String value = element.getChildText(HostXMLMapper.FVALUE);
					values.append(value);
				}
				hostElements.clear();
				// The result is a single leaf item named after the structure, holding the joined
				// text.
				items.add(DataFactory.create(mData.getName(), values.toString()));
			} else {
				StringBuilder values = new StringBuilder();
				// process only the specified number of elements
				// take the first element as a template for the data item
				IDataItem dataItem = createDataItem(hostElements.get(0), mData, inputData);
				// Consumes exactly getCount elements, so the list must hold at least that many.
				// For example, count 3 with Fv texts "AB", "CD" and "EF" gives "ABCDEF".
				for (int j = 0; j < mData.getCount(); j++) {
					// take the value and remove the consumed element
					Element element = hostElements.get(0);
					hostElements.remove(0);
					String value = element.getChildText(HostXMLMapper.FVALUE);
					values.append(value);
				}
				// The template's children are replaced by one unnamed child holding the joined
				// value.
				Builder builder = DataFactory.createBuilder().fromExisting(dataItem);
				builder.getDataItems().clear();
				builder.addDataItem(DataFactory.create(values.toString()));
				items.add(builder.build());
			}
		} else {
			// Each occurrence of a scalar consumes one element, or two when the first is a pad.
			for (int i = 0; i < mData.getCount(); i++) {
				switch (mData.getType().getType()) {
				case Character:
				case NumericBinary:
				case NumericPacked:
				case NumericDisplay:
				case NumericEdited:
				case Pointer:
				case Hex:
				case Bit:
				case Ordinal:
					// if the field name from the data is "-pad-" we need to ignore it
					// we remove the element from the list and jump to the next field
					Element element = hostElements.get(0);
					hostElements.remove(0);
					if (Strings.nullToEmpty(element.getChildText(FNAME)).trim().equalsIgnoreCase("-pad-")) {
						// Only one pad element is skipped per field, and another element must
						// follow it.
						element = hostElements.get(0);
						hostElements.remove(0);
					}

					IDataItem item = createDataItem(element, mData, inputData);
					// if there is hex.Fv attribute then put the item in the errorElements list for further processing
					if (element.getChild(HostXMLMapper.FVALUE_HEX) != null) {
						// The item is also added to the result below, so it appears in both lists.
						errorElements.add(item);
					}
					items.add(item);
					break;
				case Structure:
					// Builds one structure item per occurrence, and its children come from the
					// same shared element list.
					Builder builder = DataFactory.createBuilder().setName(mData.getName());
					int currentStructCounter = 0;
					for (MData mChild : mData.getChildren()) {
						// Input children are addressed by a flat position that grows by the number
						// of items each metadata child produced. For example, child A with count 2
						// uses input index 0, and the next child uses index 2.
						IDataItem childData = inputData != null ? inputData.getDataChildren().get(currentStructCounter) : null;
						// Nested structures restart their counter at 0, while leaf children
						// inherit the parent's.
						int childDataItemCounter = mChild.getType().getType().equals(Type.Structure) ? 0 : parentDataItemCounter;

						List<IDataItem> dataItems = createDataItem(hostElements, mChild, childData, childDataItemCounter);
						builder.addDataItems(dataItems);
						parentDataItemCounter += dataItems.size();
						currentStructCounter += dataItems.size();
					}
					items.add(builder.build());
					break;
				default:
					throw new IllegalArgumentException("The type is not known:" + mData.getType().getType());
				}
			}
		}

		return items;
	}

	/**
	 * Creates a data item from a single host XML field element, checking the element against the metadata.
	 */
	private IDataItem createDataItem(Element element, MData mData, IDataItem inputData) throws MetadataConformingException {
		// Single-field conversion: it validates one F element against mData and returns the
		// matching data item without touching any element list.
		Preconditions.checkArgument(element.getName().equals(FIELD),
				"The element must be a Field element. The provided element was:" + element.getName());
		// The name is checked only when Fn holds non-blank text; the comparison ignores case but
		// not surrounding spaces.
		if (!Strings.isNullOrEmpty(Strings.nullToEmpty(element.getChildText(FNAME)).trim())) {
			if (!mData.getName().equalsIgnoreCase(element.getChildText(FNAME))) {
				throw new MetadataConformingException("Unexpected host XML element with name child:" + element.getChildText(FNAME) + ". Expected:"
						+ mData.getName());
			}
		}

		// Lengths are compared as text. For example, a fixed Character of length 10 needs Fl "10",
		// and "010" is rejected. Fixed Character and Bit compare against the length; varying
		// Character and all other types compare against the byte count.
		if (mData.getType().getType().equals(Type.Character)) {
			if ((mData.getVariableLengthType() == null || mData.getVariableLengthType().isEmpty())
					&& !Integer.toString(mData.getType().getLength()).equalsIgnoreCase(element.getChildText(HostXMLMapper.FLENGTH))) {
				throw new MetadataConformingException("Unexpected host XML element with Flength attribute for mdata length:"
						+ element.getChildText(HostXMLMapper.FLENGTH) + ". Expected:" + mData.getType().getLength());
			}
			if (mData.getVariableLengthType() != null && !mData.getVariableLengthType().isEmpty()
					&& !Integer.toString(mData.getType().getBytes()).equalsIgnoreCase(element.getChildText(HostXMLMapper.FLENGTH))) {
				throw new MetadataConformingException("Unexpected host XML element with Flength attribute for mdata bytes:"
						+ element.getChildText(HostXMLMapper.FLENGTH) + ". Expected:" + mData.getType().getBytes());
			}
		} else if (mData.getType().getType().equals(Type.Bit)) {
			if (!Integer.toString(mData.getType().getLength()).equalsIgnoreCase(element.getChildText(HostXMLMapper.FLENGTH))) {
				throw new MetadataConformingException("Unexpected host XML element with Flength attribute for mdata length:"
						+ element.getChildText(HostXMLMapper.FLENGTH) + ". Expected:" + mData.getType().getLength());
			}
			// A varying Bit field must also name the same varying type in Fvt, ignoring case.
			if (mData.getVariableLengthType() != null && !mData.getVariableLengthType().isEmpty()
					&& !mData.getVariableLengthType().equalsIgnoreCase(element.getChildText(HostXMLMapper.FIELD_VARYING_TYPE))) {
				throw new MetadataConformingException("Unexpected host XML element with Field Varying Type attribute for mdata :"
						+ element.getChildText(HostXMLMapper.FIELD_VARYING_TYPE) + ". Expected:" + mData.getVariableLengthType());
			}
		} else {
			if (!Integer.toString(mData.getType().getBytes()).equalsIgnoreCase(element.getChildText(HostXMLMapper.FLENGTH))) {
				throw new MetadataConformingException("Unexpected host XML element with Flength attribute for mdata bytes:"
						+ element.getChildText(HostXMLMapper.FLENGTH) + ". Expected:" + mData.getType().getBytes());
			}
		}

		// An Ft of "H" marks the value as hexed and makes the type check below pass for every type
		// except Pointer.
		String type = element.getChildText(HostXMLMapper.FTYPE);
		boolean hexed = HEX_MANUAL_SERIALIZED.equals(type);

		switch (mData.getType().getType()) {
		// Pointers accept no hexed form: Ft must be "X" when program assigned, and otherwise the
		// pointer type's own serialized name.
		case Pointer:
			boolean selfAssigned = ((MPointerDataType) mData.getType()).isProgramAssigned();

			if (selfAssigned && !POINTER_SELFASSIGNED_SERIALIZED.equalsIgnoreCase(element.getChildText(FTYPE))) {
				throw new MetadataConformingException("Unexpected host XML element with type attribute:" + element.getChildText(FTYPE)
						+ ". Expected: " + POINTER_SELFASSIGNED_SERIALIZED);
			} else if (!selfAssigned && !mData.getType().getType().getSerializedName().equalsIgnoreCase(element.getChildText(FTYPE))) {
				throw new MetadataConformingException("Unexpected host XML element with type attribute:" + element.getChildText(FTYPE)
						+ ". Expected: " + mData.getType().getType().getSerializedName());
			}
			break;
		default:
			if (!mData.getType().getType().getSerializedName().equalsIgnoreCase(type) && !hexed) {
				throw new MetadataConformingException("Unexpected host XML element with type attribute:" + element.getChildText(FTYPE)
						+ ". Expected:" + mData.getType().getType().getSerializedName());
			}
		}

		// Fv wins when both value children are present.
		String value = element.getChildText(FVALUE);
		if (value == null) {
			value = element.getChildText(FVALUE_HEX);
		}

		// Bit values are converted from hex to binary text, except when the variable-length branch
		// already handled them.
		if ((mData.getVariableLengthType() != null && !mData.getVariableLengthType().isEmpty()) && inputData != null && !inputData.isHexed()) {
			// hexed input data is passed as plain value - only non-hexed variable length values are converted
			value = HexUtil.getVariableLengthStringValue(mData, value);
		} else if (mData.getType().getType().equals(Type.Bit)) {
			value = HexUtil.fromHexStringToBinary(value, mData.getType().getLength());
		}

		// neither a value nor a hexed value is present
		if (value == null) {
			throw new MetadataConformingException("The field must contain a value or a hexed invalid value");
		}

		switch (mData.getType().getType()) {
		case Character:
			// hex value can come from the adapter for Character data values
			if (element.getChildText(FVALUE_HEX) != null) {
				// Keeps the raw hex value, marked as hexed.
				return DataFactory.createHexed(mData.getName(), value);
			} else {
				return DataFactory.create(mData.getName(), value, hexed);
			}

		case NumericBinary:
		case NumericPacked:
		case NumericDisplay:
		case NumericEdited:
		case Ordinal:
			// Hexed numeric values are returned as received, with no attribute checks or decimal
			// point handling.
			if (!hexed) {
				MNumericDataType numType = (MNumericDataType) mData.getType();
				// Edited numerics skip the Fs and Fdp checks. For other numerics, Fs must read
				// "true" or "false" in any case, and Fdp must equal the decimals as text.
				if (mData.getType().getType() != MDataType.Type.NumericEdited) {
					if (!Boolean.toString(numType.isSigned()).equalsIgnoreCase(element.getChildText(HostXMLMapper.FSIGNED))) {
						throw new MetadataConformingException("Unexpected host XML element with signed attribute:"
								+ element.getChildText(HostXMLMapper.FSIGNED) + ". Expected:" + numType.isSigned());
					}
					if (!Integer.toString(numType.getDecimals()).equalsIgnoreCase(element.getChildText(HostXMLMapper.FDECIMALS))) {
						throw new MetadataConformingException("Unexpected host XML element with decimals attribute:"
								+ element.getChildText(HostXMLMapper.FDECIMALS) + ". Expected:" + numType.getDecimals());
					}
				}

				// host sometimes send values without the decimal point
				if (numType.getDecimals() > 0 && !value.contains(".")) {
					// The point goes before the last decimals digits, one place earlier when there
					// is a trailing sign. With 2 decimals: "12345" gives pos 3 and "123.45";
					// "12345-" gives "123.45-"; "12" gives pos 0 and "0.12"; "5" gives pos -1 and
					// "0.05".
					int pos = value.length() - numType.getDecimals();
					if (value.endsWith("+") || value.endsWith("-")) {
						pos = value.length() - numType.getDecimals() - 1;
					}

					if (mData.getType().getType() == MDataType.Type.NumericEdited) {
						// A blank edited value stays blank and gets no point.
						if (value.trim().length() > 0) {
							if (pos > 0) {
								value = StringUtils.join(new String[] { value.substring(0, pos), ".", value.substring(pos) });
							} else {
								value = StringUtils.join(new String[] { "0.", StringUtils.repeat("0", -pos), value });
							}
						}
					} else if (pos > 0) {
						value = StringUtils.join(new String[] { value.substring(0, pos), ".", value.substring(pos) });
					} else {
						value = StringUtils.join(new String[] { "0.", StringUtils.repeat("0", -pos), value });
					}
				}

				// ignore trailing zeroes after the point for host data items
				if (value.contains(".") && value.endsWith("0")) {
					// For example, "123.40" becomes "123.4", and "5.00" becomes "5." and then "5".
					// A value ending in a sign, such as "1.50-", is not stripped.
					value = StringUtils.stripEnd(value, "0");
					value = StringUtils.stripEnd(value, ".");
				}
			}
			return DataFactory.create(mData.getName(), value, hexed);
		case Pointer:
			// Pointer, Hex and Bit values are wrapped as they are, Bit already converted to binary
			// text above.
			return DataFactory.create(mData.getName(), value, hexed);
		case Hex:
			return DataFactory.create(mData.getName(), value, hexed);
		case Bit:
			return DataFactory.create(mData.getName(), value, hexed);
		default:
			throw new IllegalArgumentException("The type is not known:" + mData.getType().getType());
		}
	}

	/**
	 * Builds the same area structure as toHostXML with two differences: a returning area is not
	 * moved to the front, and fields go through nested deques so populateRoot can order them by
	 * storage alignment before they are added to the area.
	 */
	private static Element toPliHostXML(MDataContainer mData, IDataContainer data, ExtensionData extensionData) throws MetadataConformingException {
		// check for conformance before trying to map
		Optional<Problem> problem = MDataVerifier.checkConform(mData, data);
		if (problem.isPresent()) {
			throw new MetadataConformingException(problem.get());
		}

		// Pointer types are keyed by their lowercased reference, so an area whose lowercased name
		// matches gets Use "X" when that pointer is program assigned. The visitor casts every node
		// it visits to MData.
		final Map<String, MPointerDataType> pointerMap = new HashMap<String, MPointerDataType>();
		mData.accept(new IVisitor() {

			@Override
			public void visit(IASTNode node) {
				MData mData = (MData) node;
				if (mData.getType().getType() == Type.Pointer) {
					MPointerDataType pointerType = (MPointerDataType) mData.getType();
					pointerMap.put(pointerType.getReference().toLowerCase(), pointerType);
				}
			}
		});

		Element root = new Element("Root");
		// Indexes data children separately from metadata. A compressed or deactivated area uses
		// one data child; any other area uses the items returned by findChildDataItems.
		int counter = 0;
		for (int i = 0; i < mData.getChildren().size(); i++) {
			// A fresh deque per area keeps field ordering from running across areas.
			ArrayDeque<ArrayDeque<?>> deque = new ArrayDeque<ArrayDeque<?>>();
			MData mChild = mData.getChildren().get(i);
			IDataItem child = data.getDataChildren().get(counter);
			if (!child.isDeactive()) {
				Element area = new Element(FAREA);
				if (mChild.getType().getType().equals(Type.Structure)) {
					// Marks whether the area's metadata is a structure.
					area.setAttribute("isStruct", "true");
				} else {
					area.setAttribute("isStruct", "false");
				}

				root.addContent(area);
				if (child.getName().isPresent()) {
					area.addContent(new Element(AREA_ID).setText(child.getName().get()));
				}

				// add any metadata extensions
				for (String key : CICSUtils.getExtensionDataKeyNames(mChild)) {
					Optional<String> value = extensionData.getValue(key);
					String name = CICSUtils.getPropertyNameFromKey(key);
					if (value.isPresent() && !Strings.isNullOrEmpty(name)) {
						area.addContent(new Element(name).setText(value.get()));
					}
				}

				// add the area use
				switch (mChild.getAreaType()) {
				case POINTER:
					MPointerDataType pointerType = pointerMap.get(mChild.getName().toLowerCase());
					// only a program assigned pointer is marked as "X"
					if (pointerType == null || !pointerType.isProgramAssigned()) {
						area.addContent(new Element(USE).setText("F"));
					} else {
						area.addContent(new Element(USE).setText("X"));
					}
					break;
				case CICS_TWA:
					area.addContent(new Element(USE).setText("TW"));
					break;
				case CICS_BIT_CONTAINER:
					area.addContent(new Element(USE).setText("CB"));
					break;
				case CICS_CHAR_CONTAINER:
					area.addContent(new Element(USE).setText("CC"));
					break;
				case CICS_TEMP_STORAGE_MAIN:
					area.addContent(new Element(USE).setText("TM"));
					break;
				case CICS_TEMP_STORAGE_AUX:
					area.addContent(new Element(USE).setText("TA"));
					break;
				default:
					break;
				}

				// A compressed structure value is cut into fixed-length slices, one per child
				// occurrence. For example, "ABCDE" with child X of length 2 and count 3 gives
				// "AB", "CD" and "E". An empty slice stops only that child's remaining
				// occurrences.
				if (mChild.isUseOneInputField() && child.getValue().isPresent()) {
					if (mChild.getType().getType() == Type.Structure) {
						String value = child.getValue().get();
						int start = 0;
						for (MData childMChild : mChild.getChildren()) {
							for (int j = 0; j < childMChild.getCount(); j++) {
								String theValue = start >= value.length() ? ""
										: StringUtils.substring(value, start, start + childMChild.getType().getLength());
								if (theValue.length() == 0) {
									break;
								}

								map(DataFactory.create(childMChild.getName(), theValue), childMChild, deque);

								start += childMChild.getType().getLength();
							}
						}
					} else {
						// A compressed scalar is cut at j times the length, and empty slices are
						// still mapped. For example, length 3, count 2 and "ABCD" give "ABC" and
						// "D".
						String value = child.getValue().get();
						for (int j = 0; j < mChild.getCount(); j++) {
							int start = j * mChild.getType().getLength();
							String theValue = start >= value.length() ? ""
									: StringUtils.substring(value, start, start + mChild.getType().getLength());
							// Each slice takes the area item's name, so that item must be named.
							map(DataFactory.create(child.getName().get(), theValue), mChild, deque);
						}
					}
					counter++;
				} else {
					// The list has no fewer items than the count, since missing occurrences are
					// added as samples.
					List<IDataItem> childs = findChildDataItems(data, mChild, counter);
					for (IDataItem theChild : childs) {
						map(theChild, mChild, deque);
					}
					counter += childs.size();
				}

				// The ordered elements are popped from the front and appended in that order.
				ArrayDeque<Element> elementsList = populateRoot(deque);
				while (!elementsList.isEmpty()) {
					Element pendingElement = elementsList.pop();
					area.addContent(pendingElement);

				}
			} else {
				counter++;
			}
		}
		return root;
	}

	/**
	 * Each entry of deque is a sub-deque whose head is a Pair of MData with either a leaf Element
	 * or, for a structure, a nested deque. Pairs are pushed onto storageQue, and each time it
	 * holds two, ProcessAlignment.buildStorageMap is given the queue, the output list and the
	 * remaining deque. Structures are flattened recursively.
	 */
	private static ArrayDeque<Element> populateRoot(ArrayDeque<ArrayDeque<?>> deque) {
		ArrayDeque<Pair> storageQue = new ArrayDeque<Pair>();
		ArrayDeque<Element> elementsList = new ArrayDeque<Element>();
		while (!deque.isEmpty()) {
			// The entries come from map, which always adds a deque.
			ArrayDeque<ArrayDeque<?>> subDeque = (ArrayDeque<ArrayDeque<?>>) deque.pop();
			Object entry = subDeque.pop();
			ArrayDeque<Element> subStructureElements = null;
			// A structure pair: its nested deque is ordered by a recursive call, and the resulting
			// elements are appended after the pairing step.
			if (entry instanceof Pair && ((Pair) entry).getValue() instanceof ArrayDeque) {
				MData mdata = (MData) ((Pair) entry).getKey();
				if(mdata.getType().getType().equals(MDataType.Type.Structure)) {
					subStructureElements = populateRoot((ArrayDeque<ArrayDeque<?>>) ((Pair) entry).getValue());
				}
				storageQue.push((Pair) entry);
				if (storageQue.size() == 2) {
					ProcessAlignment.buildStorageMap(storageQue, elementsList, deque);
				}
				if(!subStructureElements.isEmpty()) {
					elementsList.addAll(subStructureElements);
				}
			} else if (entry instanceof Pair && ((Pair) entry).getValue() instanceof Element) {
				// A leaf field pair takes part in the same pairing.
				storageQue.push((Pair) entry);
				if (storageQue.size() == 2) {
					ProcessAlignment.buildStorageMap(storageQue, elementsList, deque);
				}
			} else if (entry instanceof ArrayDeque) {
				System.out.println("will this ever be called .... ???? ");
				// Takes the first pair of a nested deque entry and queues it only when it holds a
				// leaf element.
				Pair temp = ((ArrayDeque<Pair>) entry).pop();
				if (temp.getValue() instanceof Element) {
					storageQue.push(temp);
					if (storageQue.size() == 2) {
						ProcessAlignment.buildStorageMap(storageQue, elementsList, deque);
					}
				}
			} else if (entry instanceof Pair && ((MData)((Pair) entry).getKey()).getName().equalsIgnoreCase("XML_GEN_WRAPPER")) {
				storageQue.push((Pair) entry);
				if (storageQue.size() == 2) {
					ProcessAlignment.buildStorageMap(storageQue, elementsList, deque);
				}
			}
		}
		// a single element left in the storage queue has no partner: add it on its own and update the alignment
		if(storageQue.size() == 1) {
			Pair storedPair = storageQue.pop();
			if (storedPair.getValue() != null && storedPair.getValue() instanceof Element) {
				elementsList.add((Element) storedPair.getValue());
				MData mdata = (MData) storedPair.getKey();
				// An unpaired element starts at offset 0 and ends at the storage offset
				// ProcessAlignment computes for it.
				mdata.setAlignStart(0.0);
				mdata.setAlignEnd(ProcessAlignment.getStorageOffset(mdata));
				double cumulativeLength = 0.0d;
				// The larger of the item's cumulative length and its alignment storage requirement
				// is counted from zero and stored on the parent, which must be an MData.
				if( mdata.getCumulativeLength() > mdata.getAlignmentStorageRequirementBytes()) {
					cumulativeLength = ProcessAlignment.updateCumulativeLengthCounter(cumulativeLength, mdata.getCumulativeLength());
				}
				else {
					cumulativeLength = ProcessAlignment.updateCumulativeLengthCounter(cumulativeLength, mdata.getAlignmentStorageRequirementBytes());
				}
				((MData)mdata.getParent()).setCumulativeLength(cumulativeLength);
			}
		}

		return elementsList;
	}

	/**
	 * Maps from the MData and IDataItem into the Host XML
	 * 
	 * @param mData the structure definition
	 * @param data the data
	 * @param extensionData the metadata extensions
	 * @return the host XML element
	 */
	public static Element toHostXML(MDataContainer mData, IDataContainer data, ExtensionData extensionData) throws MetadataConformingException {
		// check for conformance before trying to map
		Optional<Problem> problem = MDataVerifier.checkConform(mData, data);
		if (problem.isPresent()) {
			throw new MetadataConformingException(problem.get());
		}

		final Map<String, MPointerDataType> pointerMap = new HashMap<String, MPointerDataType>();
		mData.accept(new IVisitor() {

			@Override
			public void visit(IASTNode node) {
				MData mData = (MData) node;
				if (mData.getType().getType() == Type.Pointer) {
					MPointerDataType pointerType = (MPointerDataType) mData.getType();
					pointerMap.put(pointerType.getReference().toLowerCase(), pointerType);
				}
			}
		});

		Element root = new Element("Root");
		int counter = 0;
		for (int i = 0; i < mData.getChildren().size(); i++) {
			MData mChild = mData.getChildren().get(i);
			IDataItem child = data.getDataChildren().get(counter);
			if (!child.isDeactive()) {
				Element area = new Element(FAREA);
				if (mChild.getType().getType().equals(Type.Structure)) {
					area.setAttribute("isStruct", "true");
				} else {
					area.setAttribute("isStruct", "false");
				}

				// the returning area should be the first in the list
				if (mChild.isReturning()) {
					// Inserting at index 0 puts the returning area before all others; fromHostXML
					// relies on this when it moves the first host area to the end.
					root.addContent(0, area);
				} else {
					root.addContent(area);
				}

				if (child.getName().isPresent()) {
					area.addContent(new Element(AREA_ID).setText(child.getName().get()));
				}

				// add any metadata extensions
				for (String key : CICSUtils.getExtensionDataKeyNames(mChild)) {
					Optional<String> value = extensionData.getValue(key);
					String name = CICSUtils.getPropertyNameFromKey(key);
					if (value.isPresent() && !Strings.isNullOrEmpty(name)) {
						area.addContent(new Element(name).setText(value.get()));
					}
				}

				// add the area use
				switch (mChild.getAreaType()) {
				case POINTER:
					MPointerDataType pointerType = pointerMap.get(mChild.getName().toLowerCase());
					// only a program assigned pointer is marked as "X"
					if (pointerType == null || !pointerType.isProgramAssigned()) {
						area.addContent(new Element(USE).setText("F"));
					} else {
						area.addContent(new Element(USE).setText("X"));
					}
					break;
				case CICS_TWA:
					area.addContent(new Element(USE).setText("TW"));
					break;
				case CICS_BIT_CONTAINER:
					area.addContent(new Element(USE).setText("CB"));
					break;
				case CICS_CHAR_CONTAINER:
					area.addContent(new Element(USE).setText("CC"));
					break;
				case CICS_TEMP_STORAGE_MAIN:
					area.addContent(new Element(USE).setText("TM"));
					break;
				case CICS_TEMP_STORAGE_AUX:
					area.addContent(new Element(USE).setText("TA"));
					break;
				default:
					break;
				}

				if (mChild.isUseOneInputField() && child.getValue().isPresent()) {
					if (mChild.getType().getType() == Type.Structure) {
						String value = child.getValue().get();
						int start = 0;
						for (MData childMChild : mChild.getChildren()) {
							for (int j = 0; j < childMChild.getCount(); j++) {
								String theValue = start >= value.length() ? ""
										: StringUtils.substring(value, start, start + childMChild.getType().getLength());
								if (theValue.length() == 0) {
									break;
								}

								// Adds every element of the returned list; a structure child
								// contributes only its flattened leaf fields.
								area.addContent(map(DataFactory.create(childMChild.getName(), theValue), childMChild));

								start += childMChild.getType().getLength();
							}
						}
					} else {
						String value = child.getValue().get();
						for (int j = 0; j < mChild.getCount(); j++) {
							int start = j * mChild.getType().getLength();
							String theValue = start >= value.length() ? ""
									: StringUtils.substring(value, start, start + mChild.getType().getLength());
							area.addContent(map(DataFactory.create(child.getName().get(), theValue), mChild));
						}
					}
					counter++;
				} else {
					List<IDataItem> childs = findChildDataItems(data, mChild, counter);
					for (IDataItem theChild : childs) {
						area.addContent(map(theChild, mChild));
					}
					counter += childs.size();
				}

			} else {
				counter++;
			}
		}
		return root;
	}

	/**
	 * Only "pli", in any case, selects the alignment-ordered variant; any other value uses the
	 * standard mapping. type must not be null.
	 */
	public static String toHostXMLString(MDataContainer mDataContainer, IDataContainer resolvedData, ExtensionData extensionData, String type)
			throws MetadataConformingException {
		if (type.equalsIgnoreCase("pli")) {
			return toPliHostXMLString(mDataContainer, resolvedData, extensionData);
		} else {
			return toHostXMLString(mDataContainer, resolvedData, extensionData);
		}
	}

	private static String toPliHostXMLString(MDataContainer mData, IDataContainer data, ExtensionData extensionData)
			throws MetadataConformingException {
		// Serialized with the same shared outputter as the standard path.
		return outputter.outputString(HostXMLMapper.toPliHostXML(mData, data, extensionData));
	}

	/**
	 * Maps from the MData and IDataItem into the Host XML string
	 * 
	 * @param mData the metadata fields
	 * @param data the user-specified data
	 * @param extensionData any extensions which are not part of the basic metadata
	 * @return the host XML in string format
	 */
	public static String toHostXMLString(MDataContainer mData, IDataContainer data, ExtensionData extensionData) throws MetadataConformingException {
		// Builds the element tree first, so conformance errors are thrown before any output is
		// written.
		return outputter.outputString(toHostXML(mData, data, extensionData));
	}

	/**
	 * Map the MData and IDataItem into Element representation. MData can map to many IDataItem
	 * 
	 * @param data The user-specified data element
	 * @param mData the element multiplicity
	 * @param deque the queue receiving the mapped elements
	 * @throws MetadataConformingException
	 */
	private static void map(IDataItem data, MData mData, ArrayDeque<ArrayDeque<?>> deque) throws MetadataConformingException {
		ArrayDeque<Pair<MData,Element>> el = new ArrayDeque<Pair<MData,Element>>();
		switch (mData.getType().getType()) {
		case Character:
			el.push(Pair.of(mData, createCharacterElement(data, mData)));
			deque.add(el);
			return;
		case NumericBinary:
		case NumericPacked:
		case NumericDisplay:
		case NumericEdited:
		case Ordinal:
			el.push(Pair.of(mData, createNumericElement(data, mData)));
			deque.add(el);
			return;
		case Pointer:
			el.push(Pair.of(mData, createPointerElement(data, mData)));
			deque.add(el);
			return;
		case Hex:
		case Bit:
			el.push(Pair.of(mData, createHexElement(data, mData)));
			deque.add(el);
			return;
		case Structure:
			ArrayDeque<ArrayDeque<?>> deque1 = new ArrayDeque<ArrayDeque<?>>();
			createStructureChildElements(data, mData, deque1);
			ArrayDeque<Pair<MData,ArrayDeque<?>>> el1 = new ArrayDeque<>();
			el1.add(Pair.of(mData, deque1));
			deque.add(el1);
			return;
		default:
			throw new MetadataConformingException(
					new Problem(mData, data, "The mData has an unknown data type", mData.getLineNumber()));
		}
	}
	
	/**
	 * Map the MData and IDataItem into Element representation. MData can map to many IDataItem
	 * 
	 * @param data The user-specified data element
	 * @param mData the element multiplicity
	 * @return the list of elements
	 * @throws MetadataConformingException
	 */
	private static List<Element> map(IDataItem data, MData mData) throws MetadataConformingException {
		switch (mData.getType().getType()) {
		case Character:
			return Lists.newArrayList(createCharacterElement(data, mData));
		case NumericBinary:
		case NumericPacked:
		case NumericDisplay:
		case NumericEdited:
		case Ordinal:
			return Lists.newArrayList(createNumericElement(data, mData));
		case Pointer:
			return Lists.newArrayList(createPointerElement(data, mData));
		case Hex:
		case Bit:
			return Lists.newArrayList(createHexElement(data, mData));
		case Structure:
			return createStructureChildElements(data, mData);
		default:
			throw new MetadataConformingException(
					new Problem(mData, data, "The mData has an unknown data type", mData.getLineNumber()));
		}
	}

	/**
	 * Deque form of the structure mapping below. Data children are addressed flat by count in
	 * metadata order, and a compressed child uses exactly one data child. Here empty slices of a
	 * compressed structure are still mapped.
	 */
	private static void createStructureChildElements(IDataItem data, MData mData, ArrayDeque<ArrayDeque<?>> deque) throws MetadataConformingException {
		int count = 0;
		for (MData mChild : mData.getChildren()) {
			// The first data child for this metadata child decides whether the compressed path
			// applies.
			IDataItem firstchild = data.getDataChildren().get(count);
			if (mChild.isUseOneInputField() && firstchild.getValue().isPresent()) {
				if (mChild.getType().getType() == Type.Structure) {
					String value = firstchild.getValue().get();
					int start = 0;
					for (MData childMChild : mChild.getChildren()) {
						for (int j = 0; j < childMChild.getCount(); j++) {
							String theValue = start >= value.length() ? ""
									: StringUtils.substring(value, start, start + childMChild.getType().getLength());

							map(DataFactory.create(childMChild.getName(), theValue), childMChild, deque);
							start += childMChild.getType().getLength();
						}
					}
				} else {
					String value = firstchild.getValue().get();
					for (int j = 0; j < mChild.getCount(); j++) {
						int start = j * mChild.getType().getLength();
						String theValue = start >= value.length() ? ""
								: StringUtils.substring(value, start, start + mChild.getType().getLength());
						map(DataFactory.create(firstchild.getName().get(), theValue), mChild, deque);
					}
				}
				count++;
				continue;
			}

			List<IDataItem> childs = findChildDataItems(data, mChild, count);
			for (IDataItem child : childs) {
				// only map active data items
				if (!child.isDeactive()) {
					// Deactivated children are skipped but still counted, so the positions of
					// later siblings stay correct.
					map(child, mChild, deque);
				}
			}
			count += childs.size();
		}
	}

	/**
	 * List form used by the standard path. Unlike the area-level loop in toHostXML, a compressed
	 * structure here does not stop at an empty slice, so short values still produce elements.
	 */
	private static List<Element> createStructureChildElements(IDataItem data, MData mData) throws MetadataConformingException {
		List<Element> list = new ArrayList<Element>();
		int count = 0;
		for (MData mChild : mData.getChildren()) {
			IDataItem firstchild = data.getDataChildren().get(count);
			if (mChild.isUseOneInputField() && firstchild.getValue().isPresent()) {
				if (mChild.getType().getType() == Type.Structure) {
					String value = firstchild.getValue().get();
					int start = 0;
					for (MData childMChild : mChild.getChildren()) {
						for (int j = 0; j < childMChild.getCount(); j++) {
							String theValue = start >= value.length() ? ""
									: StringUtils.substring(value, start, start + childMChild.getType().getLength());

							list.addAll(map(DataFactory.create(childMChild.getName(), theValue), childMChild));
							start += childMChild.getType().getLength();
						}
					}
				} else {
					String value = firstchild.getValue().get();
					for (int j = 0; j < mChild.getCount(); j++) {
						int start = j * mChild.getType().getLength();
						String theValue = start >= value.length() ? ""
								: StringUtils.substring(value, start, start + mChild.getType().getLength());
						list.addAll(map(DataFactory.create(firstchild.getName().get(), theValue), mChild));
					}
				}
				count++;
				continue;
			}

			List<IDataItem> childs = findChildDataItems(data, mChild, count);
			for (IDataItem child : childs) {
				// only map active data items
				if (!child.isDeactive()) {
					list.addAll(map(child, mChild));
				}
			}
			count += childs.size();
		}
		return list;
	}

	/**
	 * Takes consecutive children from fromChildIndex whose name equals the metadata name exactly,
	 * case included, up to the count. It stops at the first unnamed or differently named child and
	 * tops up any shortfall with sample items. For example, count 3 over [A, A, B] from 0 gives
	 * two A items plus one sample.
	 */
	private static List<IDataItem> findChildDataItems(IDataItem parentDataItem, MData mChild, int fromChildIndex) {
		List<IDataItem> childs = new ArrayList<IDataItem>();
		for (int i = fromChildIndex; i < parentDataItem.getDataChildren().size(); i++) {
			IDataItem child = parentDataItem.getDataChildren().get(i);
			if (!child.getName().isPresent() || !mChild.getName().equals(child.getName().get())) {
				break;
			}
			childs.add(child);
			if (childs.size() == mChild.getCount()) {
				break;
			}
		}

		if (mChild.getCount() > childs.size()) {
			List<IDataItem> emptyData = DataFactory.createSample(mChild, mChild.getCount() - childs.size(), false);
			childs.addAll(emptyData);
		}

		return childs;
	}

	private static Element createCharacterElement(IDataItem data, MData mData) throws MetadataConformingException {
		// Character fields always write Fs "false" and Fdp "0", so they have the same children as
		// numeric fields.
		return createFieldElement(data, mData).addContent(new Element(FSIGNED).setText("false")).addContent(new Element(FDECIMALS).setText("0"));
	}

	/**
	 * Hex and Bit fields get the same fixed sign and decimals children as Character fields.
	 */
	private static Element createHexElement(IDataItem data, MData mData) throws MetadataConformingException {
		return createFieldElement(data, mData).addContent(new Element(FSIGNED).setText("false")).addContent(new Element(FDECIMALS).setText("0"));
	}

	/**
	 * Pointers skip createFieldElement, so they never get Fc, Fvt or a hexed Ft. The value comes
	 * from DataItemUtil.getPointerReference, and the length is the byte count.
	 */
	private static Element createPointerElement(IDataItem data, MData mData) {
		String value = DataItemUtil.getPointerReference(mData, data);
		MPointerDataType type = (MPointerDataType) mData.getType();
		return new Element(FIELD).addContent(new Element(FNAME).setText(mData.getName()))
				.addContent(new Element(FTYPE).setText(type.isProgramAssigned() ? POINTER_SELFASSIGNED_SERIALIZED : mData.getType().getType().getSerializedName()))
				.addContent(new Element(FLENGTH).setText(Integer.toString(mData.getType().getBytes()))).addContent(new Element(FVALUE).setText(value))
				.addContent(new Element(FSIGNED).setText("false")).addContent(new Element(FDECIMALS).setText("0"));
	}

	/**
	 * Fs and Fdp come from the numeric type; the read path checks them, except for edited
	 * numerics.
	 */
	private static Element createNumericElement(IDataItem data, MData mData) throws MetadataConformingException {
		Element element = createFieldElement(data, mData);
		MNumericDataType type = (MNumericDataType) mData.getType();
		return element.addContent(new Element(FSIGNED).setText(Boolean.toString(type.isSigned()))).addContent(new Element(FDECIMALS)
				.setText(Integer.toString(type.getDecimals())));
	}

	/**
	 * Writes the children in the order Fn, optional Fat, then either Ft, Fl and Fv (fixed) or Ft,
	 * Fl, Fvt and Fv (varying), and finally an optional Fc.
	 */
	private static Element createFieldElement(IDataItem data, MData mData) throws MetadataConformingException {
		if (!data.getValue().isPresent()) {
			// a field item without a value is an internal inconsistency, not a problem of the user's data
			throw new IllegalArgumentException("The data item:" + data.getName().get()
					+ " contains invalid data. It has no value, but has children elements:" + data.getChildren().size());
		}

		Element el = new Element(FIELD).addContent(new Element(FNAME).setText(mData.getName()));

		if (mData.getType().getType().equals(Type.Bit)) {
			// A Bit field is written as "a" when its type has a positive alignment, otherwise as
			// "u".
			el.addContent(new Element(FIELD_ALIGNED_TYPE).setText(mData.getType().getAlign() > 0 ? "a" : "u"));
		}
		if (mData.getVariableLengthType() == null || mData.getVariableLengthType().isEmpty()) {
			// Fl is the length for Character and Bit and the byte count for other types, which
			// matches the length checks on the read side.
			el.addContent(new Element(FTYPE).setText(data.isHexed() ? HEX_MANUAL_SERIALIZED : mData.getType().getType().getSerializedName()))
					.addContent(
							new Element(FLENGTH).setText(
									Integer.toString(!mData.getType().getType().equals(Type.Character) && !mData.getType().getType().equals(Type.Bit)
											? mData.getType().getBytes() : mData.getType().getLength())))
					.addContent(new Element(FVALUE).setText(getValue(data, mData)));
		} else {
			// A varying field is written with Ft "H" unless it is a Bit, so reading it back takes
			// the hexed path. Its value is converted to hex unless the item is already hexed.
			el.addContent(new Element(FTYPE).setText(
					mData.getType().getType().equals(Type.Bit) ? Type.Bit.getSerializedName() : HEX_MANUAL_SERIALIZED))
					.addContent(new Element(FLENGTH).setText(
							Integer.toString(mData.getType().getType().equals(Type.Bit) ? mData.getType().getLength() : mData.getType().getBytes())))
					.addContent(new Element(FIELD_VARYING_TYPE).setText(mData.getVariableLengthType())).addContent(new Element(FVALUE)
							.setText(data.isHexed() ? getValue(data, mData) : HexUtil.getVariableLengthHexValue(data, mData)));
		}
		// Fc is written only for Character fields with a non-default encoding, as the encoding
		// short name, optionally followed by a comma and the codepage suffix.
		if (mData.getEncoding() != EncodingType.DEFAULT && mData.getType().getType() == Type.Character) {
			Optional<String> codepage = ((MCharacterDataType) mData.getType()).getCodepage();

			if (codepage.isPresent()) {
				el.addContent(new Element(FENCODING).setText(getEncodingShortName(mData.getEncoding()) + "," + getCodepageShortName(codepage.get())));
			} else {
				el.addContent(new Element(FENCODING).setText(getEncodingShortName(mData.getEncoding())));
			}
		}
		return el;
	}

	private static String getCodepageShortName(String codepage) {
		// Keeps the text after the first hyphen. For example, "abc-123" gives "123", "x-y-z" gives
		// "y-z", and text without a hyphen is returned unchanged.
		return codepage.indexOf("-") == -1 ? codepage
				: StringUtils //
						.substringAfter(codepage, "-");
	}

	private static String getEncodingShortName(EncodingType encoding) {
		// DOUBLEBYTE is written as "D"; DEFAULT and any unlisted encoding give an empty name.
		switch (encoding) {
			case DEFAULT:
				return "";
			case UTF8:
				return "UTF8";
			case UTF16:
				return "UTF16";
			case DOUBLEBYTE:
				return "D";
			default:
				return "";
		}
	}

	/**
	 * Turns the item's value into its host text form and requires the value to be present. Bits
	 * become hex, plain numerics get their decimals filled in, and edited numerics lose the point,
	 * are zero-filled and get their sign placed. Other types pass through unchanged.
	 */
	private static String getValue(IDataItem data, MData mData) {
		String val = data.getValue().get();
		if (mData.getType() instanceof MBitDataType) {
			// if it is a bit-field we need to convert it to a hex value
			return HexUtil.toHexStringFromBinary(val, mData.getType().getLength());
		} else if (mData.getType() instanceof MNumericDataType) {
			MNumericDataType type = (MNumericDataType) mData.getType();

			if (type instanceof MNumericEditedDataType) {
				if (val.isEmpty()) {
					// an empty edited value is filled with spaces to the full length
					val = StringUtils.repeat(" ", type.getLength() - val.length()) + val;
					return val;
				} else {
					// complete the decimals before removing the decimal point
					if (type.getDecimals() > 0) {
						if (val.contains(".")) {
							int found = StringUtils.substringAfter(val, ".").length();
							// A trailing sign is not counted as a decimal digit. For example,
							// "1.5-" with 2 decimals finds 2 characters, counts 1 digit, and gets
							// one "0" added before the sign, giving "1.50-".
							int missing = type.getDecimals() - (found - ((val.endsWith("+") || val.endsWith("-")) ? 1 : 0));
							if (missing > 0) {
								int signAt = (val.endsWith("+") || val.endsWith("-")) ? val.length() - 1 : val.length();
								val = StringUtils.join(new String[] { val.substring(0, signAt), StringUtils.repeat("0", missing), val.substring(signAt) });
							}
						} else {
							// With no point, all the decimals are added as zeroes, so "12" with 2
							// decimals becomes "12.00" and then "1200" after the point is removed.
							val = StringUtils.join(new String[] { val, ".", StringUtils.repeat("0", type.getDecimals()) });
						}
					}

					if (val.contains(".")) {
						// Edited host values carry an implied decimal point, so only digits and
						// sign remain.
						val = StringUtils.remove(val, ".");
					}

					// fill the space with zeroes, we now have the correct number of decimals,
					// and put the sign at its position
					if (type.isSignSeparatorPresent() && !val.isEmpty()) {
						// Fills to length plus decimals digits. For example, length 5 with 2
						// decimals turns "-12.5" into "-12.50", then "-1250", then "-0001250"; an
						// unsigned "1250" becomes "+0001250". A negative fill count adds no
						// zeroes.
						if (type.getSignPosition().equals(MNumericDataType.SignPositionType.LEADING)) {
							String sign = "+";
							if (!val.startsWith("+") && !val.startsWith("-")) {
								val = StringUtils.repeat("0", type.getLength() + type.getDecimals() - val.length()) + val;
								val = StringUtils.join(new String[] { sign, val });
							} else {
								sign = val.substring(0, 1);
								val = StringUtils.repeat("0", type.getLength() + type.getDecimals() - val.length() + 1) + val.substring(1);
								val = StringUtils.join(new String[] { sign, val });
							}
						} else if (type.getSignPosition().equals(MNumericDataType.SignPositionType.TRAILING)) {
							// Same fill with the sign kept at or added to the end: "1.50-" becomes
							// "150-" and then "0000150-" for length 5 and 2 decimals.
							String sign = "+";
							if (!val.endsWith("+") && !val.endsWith("-")) {
								val = StringUtils.repeat("0", type.getLength() + type.getDecimals() - val.length()) + val;
								val = StringUtils.join(new String[] { val, sign });
							} else {
								sign = val.substring(val.length() - 1, val.length());
								val = StringUtils.repeat("0", type.getLength() + type.getDecimals() - val.length() + 1) + val.substring(0, val.length() - 1);
								val = StringUtils.join(new String[] { val, sign });
							}
						}
					}
				}
			} else {
				// Plain numerics keep their point and only get missing decimals appended. With 2
				// decimals, "1.5" becomes "1.50" and "7" becomes "7.00"; extra decimals are left
				// as they are.
				if (type.getDecimals() > 0) {
					if (val.contains(".")) {
						int found = StringUtils.substringAfter(val, ".").length();
						int missing = type.getDecimals() - found;
						if (missing > 0) {
							return StringUtils.join(new String[] { val, StringUtils.repeat("0", missing) });
						}
						return val;
					} else {
						return StringUtils.join(new String[] { val, ".", StringUtils.repeat("0", type.getDecimals()) });
					}
				}
			}
		}

		return val;
	}
}
