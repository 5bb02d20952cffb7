/*
 * Turns an XML component description into MComponentData. parseString builds a JDOM document whose
 * elements track their source line and passes the root to parse. parse reads the name and type
 * attributes, the SubComponents entries and the INOUT children. Each INOUT child becomes MData
 * through parseMData, which recurses into nested elements. Each built node records its element's
 * line. Missing names, lengths, bytes or known types raise ParseException. A non-numeric number
 * attribute throws NumberFormatException instead.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.located.Located;
import org.jdom2.located.LocatedJDOMFactory;

/**
 * Parses a component data
 */
public class MComponentDataParser
{
	private MComponentDataParser()
	{
	}

	public static MComponentData parseString(String content) throws ParseException, JDOMException, IOException
	{
		SAXBuilder b = new SAXBuilder();
		// Do not resolve external entities
		b.setFeature("http://xml.org/sax/features/external-general-entities", false);
		b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The located factory makes each element carry its source line, which getLinenumber reads.
		b.setJDOMFactory(new LocatedJDOMFactory());
		return parse(b.build(new StringReader(content)).getRootElement());
	}

	public static MComponentData parse(Element element) throws ParseException
	{
		String name = element.getAttributeValue("name");
		String type = element.getAttributeValue("type");

		// Only name is checked here with a located ParseException; a missing or empty type passes
		// on and fails in build with IllegalArgumentException instead.
		if (Strings.isNullOrEmpty(name))
		{
			throw new ParseException("Element must have a name attribute and the value must not be empty", element);
		}

		// Children are looked up in the component's own namespace, and only the first match is
		// used. A missing INOUT adds no items, and a missing SubComponents gives an empty list.
		Element inOutEl = element.getChild("INOUT", element.getNamespace());
		Element subComponentsEl = element.getChild("SubComponents", element.getNamespace());
		List<SubComponentData> subComponents = parseSubComponents(subComponentsEl);

		MComponentData.Builder builder = MComponentData.createBuilder().setName(name).setType(type).setSubComponents(subComponents);

		if (inOutEl != null)
		{
			for (MData mData : parseDataContainerItems(inOutEl))
			{
				builder.addInputOutput(mData);
			}
		}

		MComponentData data = builder.build();
		// The line is set after build and points at the component element. It is -1 when the
		// element was not made by the located factory.
		data.setLineNumber(getLinenumber(element));
		return data;
	}

	public static int getLinenumber(Element element)
	{
		if (element instanceof Located) return ((Located) element).getLine();
		return -1;
	}

	private static List<SubComponentData> parseSubComponents(Element componentEl)
	{
		List<SubComponentData> list = new ArrayList<SubComponentData>();
		if (componentEl == null) return list;
		// Every child element becomes one entry whatever its tag, named by its name attribute,
		// which may be null.
		for (Element subEl : componentEl.getChildren())
		{
			String name = subEl.getAttributeValue("name");
			List<String> values = new ArrayList<String>();
			for (Element valEl : subEl.getChildren("Value", componentEl.getNamespace()))
			{
				if (!Strings.isNullOrEmpty(valEl.getText())) values.add(valEl.getText());
			}

			list.add(new SubComponentData(name));

		}
		return list;
	}

	public static List<MData> parseDataContainerItems(Element element) throws ParseException
	{
		List<MData> list = new ArrayList<MData>();

		// One MData per child element, in document order.
		for (Element child : element.getChildren())
		{
			list.add(parseMData(child));
		}

		return list;
	}

	private static MData parseMData(Element element) throws ParseException
	{
		final String name;

		// A name attribute, even an empty one, wins over the tag name; the serializer writes one
		// whenever the tag had to be filtered.
		if (element.getAttribute("name") != null)
		{
			name = element.getAttributeValue("name");
		}
		else
		{
			name = element.getName();
		}

		MData.Builder builder = MData.createBuilder().setName(name);

		String countStr = element.getAttributeValue("count");
		String minCountStr = element.getAttributeValue("minCount");
		// count defaults to 1 and minCount to count, so count="3" alone gives count 3 and minCount
		// 3.
		int count = Strings.isNullOrEmpty(countStr) ? 1 : Integer.parseInt(countStr);

		builder.setCount(count).setMinCount(Strings.isNullOrEmpty(minCountStr) ? count : Integer.parseInt(minCountStr))
				.setDefaultValue(element.getAttributeValue("defaultValue")).setDescription(element.getAttributeValue("description"))
				.setEncoding(MData.EncodingType.fromString(element.getAttributeValue("encoding"))).setNativeType(element.getAttributeValue("native"))
				.setVariableLengthType(element.getAttributeValue("variableLengthType")).setRedefines(element.getAttributeValue("redefines"))
				.setBoundaryValues(element.getAttributeValue("boundaryValues")).setInOutType(MData.InOutType.fromString(element.getAttributeValue("inOutType")));

		// valueOf needs the exact enum constant name, otherwise IllegalArgumentException is
		// thrown.
		if (element.getAttributeValue("areatype") != null) builder.setAreaType(MData.AreaType.valueOf(element.getAttributeValue("areatype")));
		if (element.getAttributeValue("minlength") != null) builder.setMinLength(Integer.parseInt(element.getAttributeValue("minlength")));

		String useOneStr = element.getAttributeValue("useOneInputField");
		// Boolean.parseBoolean is true only for "true" in any letter case, so any other text means
		// false.
		boolean useOneInput = Strings.isNullOrEmpty(useOneStr) ? false : Boolean.parseBoolean(useOneStr);
		builder.setUseOneInputField(useOneInput);

		String returning = element.getAttributeValue("return");
		boolean isReturning = Strings.isNullOrEmpty(returning) ? false : Boolean.parseBoolean(returning);
		builder.setReturning(isReturning);

		// Any child element makes this item a Structure. Its type, length and bytes attributes are
		// then not read.
		if (element.getChildren().size() != 0)
		{
			// If one or more child nodes are present then this data item is of type Structure.
			builder.setType(MStructureDataType.INSTANCE);

			for (Element childEl : element.getChildren())
			{
				builder.addChild(parseMData(childEl));
			}
		}
		else
		{
			// No child data items were found so parse the datatype.
			String lengthStr = element.getAttributeValue("length");
			String bytesStr = element.getAttributeValue("bytes");

			// Leaf items need both length and bytes. Checking before parsing turns a missing one
			// into a located ParseException.
			if (Strings.isNullOrEmpty(lengthStr))
			{
				throw new ParseException("No length attribute has been defined for the element. ", element);
			}

			if (Strings.isNullOrEmpty(bytesStr))
			{
				throw new ParseException("No bytes attribute has been defined for the element. ", element);
			}

			int length = Integer.parseInt(lengthStr);
			int bytes = Integer.parseInt(bytesStr);

			String typeStr = element.getAttributeValue("type");
			String signedStr = element.getAttributeValue("signed");
			String decimalsStr = element.getAttributeValue("decimals");
			String alignStr = element.getAttributeValue("align");

			String codepage = element.getAttributeValue("codepage");

			String signsep = element.getAttributeValue("signsep");
			String signpos = element.getAttributeValue("signpos");
			// Defaults when absent or empty are signed true, signsep false, signpos empty,
			// decimals 0 and align 0.
			boolean signed = Strings.isNullOrEmpty(signedStr) ? true : Boolean.parseBoolean(signedStr);
			boolean signSeparator = Strings.isNullOrEmpty(signsep) ? false : Boolean.parseBoolean(signsep);
			String signPosition = Strings.isNullOrEmpty(signpos) ? "" : signpos;
			int decimals = Strings.isNullOrEmpty(decimalsStr) ? 0 : Integer.parseInt(decimalsStr);
			int align = Strings.isNullOrEmpty(alignStr) ? 0 : Integer.parseInt(alignStr);

			switch (MDataType.Type.fromString(typeStr))
			{
				case Character:
					// An empty or missing codepage becomes an absent Optional.
					builder.setType(MDataFactory.createTypeCharacter(bytes, length, align, Optional.fromNullable(Strings.emptyToNull(codepage))));
					break;
				case NumericBinary:
					builder.setType(new MNumericBinaryDataType(bytes, length, signed, decimals, align));
					break;
				case NumericPacked:
					builder.setType(new MNumericPackedDataType(bytes, length, signed, decimals, align));
					break;
				case NumericDisplay:
					builder.setType(new MNumericDisplayDataType(bytes, length, signed, decimals, align));
					break;
				case NumericEdited:
					builder.setType(new MNumericEditedDataType(bytes, length, signed, decimals, align, signSeparator, signPosition));
					break;
				case Structure:
					// Structure comes only from child elements, so a leaf naming it is rejected.
					throw new ParseException("Empty Structure data type is not allowed", element);
				case Pointer:
					// A missing reference becomes a single space, and a missing programAssigned
					// parses as false.
					builder.setType(new MPointerDataType(bytes, length, align, element.getAttributeValue("reference") == null ? " " : element.getAttributeValue("reference"), Boolean.parseBoolean(element
							.getAttributeValue("programAssigned"))));
					break;
				case Hex:
					// Hex uses only the bytes value.
					builder.setType(MDataFactory.createTypeHex(bytes));
					break;
				case Bit:
					builder.setType(MDataFactory.createTypeBit(bytes, length, align));
					break;
				case Ordinal:
					builder.setType(new MOrdinalDataType(bytes, length, signed, decimals, align));
					break;
				case Unknown:
					throw new ParseException("No known data type has been defined for the element.", element);
				default:
					throw new ParseException("No known data type has been defined for the element. Type:" + typeStr, element);
			}
		}

		MData data = builder.build();
		data.setLineNumber(getLinenumber(element));
		return data;
	}
}
