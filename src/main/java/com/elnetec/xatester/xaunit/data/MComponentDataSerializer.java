/*
 * Writes MComponentData and MData as JDOM elements in the default namespace, or as pretty-printed
 * strings, in the layout MComponentDataParser reads. The component element gets an INOUT child
 * holding one element per item. serialize(MData) and the list overload call each other to nest
 * child items. Many optional attributes are written only when set or when they differ from a
 * default value.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.util.RegExUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class MComponentDataSerializer
{

	/**
	 * One pretty-printing outputter shared by both toXMLString overloads.
	 */
	private static XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

	private MComponentDataSerializer()
	{
	}

	public static String toXMLString(MComponentData mDataComponent)
	{
		return outputter.outputString(serialize(mDataComponent));
	}

	public static String toXMLString(MData mData)
	{
		return outputter.outputString(serialize(mData));
	}

	public static Element serialize(MComponentData mDataComponent)
	{
		// The root tag is always Component. The parser reads only name, type and the INOUT and
		// SubComponents children, not the root tag.
		Element element = new Element("Component", ParserContants.DEFAULT_NAMESPACE);
		element.setAttribute("name", mDataComponent.getName());
		element.setAttribute("type", mDataComponent.getType());

		Element inout = new Element("INOUT", element.getNamespace());
		// INOUT is written even when the container has no items.
		element.addContent(inout);
		serialize(inout, mDataComponent.getMDataContainer().get().getChildren());

		if (mDataComponent.getSubComponents().size() > 0)
		{
			Element subEl = new Element("SubComponents", element.getNamespace());
			element.addContent(subEl);
			for (SubComponentData subData : mDataComponent.getSubComponents())
			{
				// Only the module name is written, as a name attribute on each SubComponent
				// element.
				Element subSubEl = new Element("SubComponent", element.getNamespace()).setAttribute("name", subData.getModuleName());
				subEl.addContent(subSubEl);
			}
			return element;
		}

		return element;
	}

	public static Element serialize(MData mData)
	{
		String dataItemName = mData.getName();
		String nameAttribute = "";

		// When the name has special characters, the filtered form becomes the tag and the full
		// name goes into the name attribute, which the parser prefers over the tag.
		if (RegExUtil.doSpecialCharactersExist(dataItemName))
		{
			nameAttribute = dataItemName;

			dataItemName = RegExUtil.filterSpecialCharacters(dataItemName);
		}

		Element element = new Element(dataItemName, ParserContants.DEFAULT_NAMESPACE);

		if (mData.getAreaType() != MData.AreaType.DEFAULT) element.setAttribute("areatype", mData.getAreaType().name());

		if (!nameAttribute.isEmpty()) element.setAttribute("name", nameAttribute);

		// Structures get no type, length or bytes, because the parser infers Structure from child
		// elements.
		if (!(mData.getType() instanceof MStructureDataType))
		{
			element.setAttribute("type", mData.getType().getType().name());
			element.setAttribute("length", Integer.toString(mData.getType().getLength()));
			element.setAttribute("bytes", Integer.toString(mData.getType().getBytes()));
		}

		if (mData.getType().getAlign() != 0) element.setAttribute("align", Integer.toString(mData.getType().getAlign()));

		if (mData.getMinLength() > 0) element.setAttribute("minlength", Integer.toString(mData.getMinLength()));

		if (mData.getInOutType() != MData.InOutType.INPUTOUTPUT) element.setAttribute("inOutType", mData.getInOutType().name());

		if (!Strings.isNullOrEmpty(mData.getDefaultValue())) element.setAttribute("defaultValue", mData.getDefaultValue());

		if (!Strings.isNullOrEmpty(mData.getDescription())) element.setAttribute("description", mData.getDescription());

		if (mData.getEncoding() != MData.EncodingType.DEFAULT) element.setAttribute("encoding", mData.getEncoding().name());

		if (!Strings.isNullOrEmpty(mData.getNativeType())) element.setAttribute("native", mData.getNativeType());

		if (!Strings.isNullOrEmpty(mData.getVariableLengthType())) element.setAttribute("variableLengthType", mData.getVariableLengthType());

		if (!Strings.isNullOrEmpty(mData.getRedefines())) element.setAttribute("redefines", mData.getRedefines());

		if (!Strings.isNullOrEmpty(mData.getBoundaryValues())) element.setAttribute("boundaryValues", mData.getBoundaryValues());

		if (mData.isReturning()) element.setAttribute("return", "true");

		if (mData.getType() instanceof MNumericDataType)
		{
			MNumericDataType nType = (MNumericDataType) mData.getType();

			// All four numeric attributes are written every time, even at their default values.
			element.setAttribute("signed", Boolean.toString(nType.isSigned()));
			element.setAttribute("decimals", Integer.toString(nType.getDecimals()));
			element.setAttribute("signsep", Boolean.toString(nType.isSignSeparatorPresent()));
			element.setAttribute("signpos", nType.getSignPosition().getSerializedSignPosition());
		}
		else if (mData.getType() instanceof MPointerDataType)
		{
			element.setAttribute("reference", ((MPointerDataType) mData.getType()).getReference());
			element.setAttribute("programAssigned", Boolean.toString(((MPointerDataType) mData.getType()).isProgramAssigned()));
		}
		else if (mData.getType() instanceof MCharacterDataType)
		{
			Optional<String> codepage = ((MCharacterDataType) mData.getType()).getCodepage();
			if (codepage.isPresent()) element.setAttribute("codepage", codepage.get());
		}

		// With count 1 and minCount 0, this writes count="1" and the next line writes
		// minCount="0". With count 1 and minCount 1, neither is written, and the parser restores
		// both as 1.
		if ((mData.getCount() > 1) || (mData.getMinCount() != mData.getCount())) element.setAttribute("count", Integer.toString(mData.getCount()));

		if (mData.getMinCount() != mData.getCount()) element.setAttribute("minCount", Integer.toString(mData.getMinCount()));

		if (mData.isUseOneInputField()) element.setAttribute("useOneInputField", "true");

		// Child items are appended in list order, the order the parser reads them back.
		serialize(element, mData.getChildren());

		return element;
	}

	private static void serialize(Element parent, List<MData> mDatas)
	{
		for (MData mData : mDatas)
		{
			Element element = serialize(mData);
			parent.addContent(element);
		}
	}
}
