package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaReplaceable;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.elnetec.xatester.xaunit.util.RegExUtil;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.CDATA;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * This class creates a String representation of a given {@link IDataItem} in the XML form. The utility
 * class  can serialize a single IDataItem into the full XML string or {@link Element} that represents the 
 * IDataItem. The result of serialize an IDataItem with this utility can be undone with the {@link DataItemParser}
 */
public class DataItemSerializer {	
	
	/**
	 * This one outputter is shared by every call. setExpandEmptyElements writes <a></a> instead of
	 * <a/>.
	 */
	private static XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setExpandEmptyElements(true));
	
	private DataItemSerializer(){
		/*
		 * Prevent instantiations
		 */
	}
	
	/**
	 * Serialize an IData instance into a XML string with the IDataItem turning into a single {@link Element}
	 * @param dataItem the element to serialize
	 */
	public static String toXMLString(IDataItem dataItem){
		return outputter.outputString(serialize(dataItem));
	}
        
        /**
	 * Serialize a container into a XML string with a Data root {@link Element} holding the serialized children
	 * @param container the container to serialize
	 */
	public static String toXMLString(IDataContainer container){
                Element root = new Element("Data", ParserContants.DEFAULT_NAMESPACE);
                // Only the container's direct children are written under the Data root, and the
                // container's own attributes are not kept.
                root.addContent(serialize(container.getChildren()));
		return outputter.outputString(root);
	}
	
	/**
	 * Serialize a list of IDataItem instances into a single XML string
	 * @param items the items to serialize
	 */
	public static String toXMLString(List<IDataItem> items){
		StringBuilder b = new StringBuilder();
		for(IDataItem iDataItem : items){
			// Each item is a separate XML fragment, so the joined result has no single root and is
			// not one document.
			b.append(toXMLString(iDataItem)).append(IOUtils.LINE_SEPARATOR);
		}
		
		return b.toString();
	}
        
        public static void serializeToStream(List<IDataItem> items, OutputStream os) throws IOException{
            Element root = new Element("SerializedData", ParserContants.DEFAULT_NAMESPACE);
            root.addContent(serialize(items));
            outputter.output(root, os);
            
        }
        
	public static Element serialize(IDataItem dataItem){
		if(dataItem instanceof StringDataItem){
			// The value is written as text, never as a value attribute, and the parser reads it
			// back as text.
			return new Element("String", ParserContants.DATA_NAMESPACE).setText(dataItem.getValue().get());
		} else if(dataItem instanceof ReplaceableDataItem){
			Element element = new Element("Replaceable", ParserContants.DATA_NAMESPACE);
			
			IXaReplaceable component = ((ReplaceableDataItem)dataItem).getComponent();
			
			// A replaceable with no registered factory cannot be written, and this throws instead
			// of producing XML that cannot be read back.
			Optional<IXaComponentFactory<IXaReplaceable>> factory = XaComponentRegistry.getInstance().getFactory(component);
			if(!factory.isPresent()){
				throw new IllegalArgumentException("No factory found for the replaceable component id:" + component.getLangTypeId());
			}
			return element.addContent(factory.get().serialize(component));
		}
		else{

			if(!dataItem.getName().isPresent()){
				throw new IllegalArgumentException("No name is defined for the data item and XML cannot be created. Item:"+dataItem.toString());
			}
			
			String dataItemName = dataItem.getName().get();
			String nameAttribute = "";
			// Names with special characters are written as a filtered element name plus the
			// original in a name attribute. The parser prefers the name attribute, so the original
			// name comes back.
			if(RegExUtil.doSpecialCharactersExist(dataItemName)){
				nameAttribute = dataItemName;
				dataItemName = RegExUtil.filterSpecialCharacters(dataItemName);
			}
			Element element = new Element(dataItemName, ParserContants.DEFAULT_NAMESPACE);
                        
			if(dataItem.getExpected().isPresent()){
				element.setAttribute("expected", dataItem.getExpected().get());
			}
			
			if(!nameAttribute.isEmpty()){
				element.setAttribute("name", nameAttribute);
			}
			
			if(dataItem.getVerifyExpression().isPresent()){
				element.setAttribute("verifyExpression", dataItem.getVerifyExpression().get());
			}
                        
                        if(dataItem.getVerifiedFalse().isPresent()){
				element.setAttribute("verifiedFalse", dataItem.getVerifiedFalse().get());
                        }
			
			if(dataItem.isHexed()){
                                element.setAttribute("hexed", "true");
                        }
                        
                        if(dataItem.isDeactive()){
                                element.setAttribute("deactive", "true");
                        }
			
			/*
			 * A element that only has a single string child should just be created with a text for that dataItem and not a element
			 * A string that has whitespace at the end or start is wrapped in single quotes so that the whitespace is kept
			 */
			if(dataItem.getDataChildren().size() == 1 && dataItem.getDataChildren().get(0) instanceof StringDataItem){
				String value = dataItem.getDataChildren().get(0).getValue().get();
				// Only leading or trailing whitespace triggers quoting. A value that already
				// starts and ends with "'" is not quoted, so the parser will strip those quotes on
				// reading.
				if(value.length() != value.trim().length()){
					//Quote the value to keep the surrounding whitespace
					element.addContent(StringUtils.join(new String[]{"\'", value, "\'"}));
				} else{
					element.setText(value);
				}
			} else{
				for(IDataItem child : dataItem.getDataChildren()){
					element.addContent(serialize(child));
				}
			}
			
			
			return element;
		}
	}
	
	/**
	 * Add a list of dataItems to the given parent element
	 * @param parent the element that receives the serialized items
	 * @param items the items to serialize
	 */
	public static void serialize(Element parent, List<IDataItem> items){
		if(items.size() == 1 && items.get(0) instanceof StringDataItem){
			String value =items.get(0).getValue().get();
			/*
			 * Check if the value must be protected from other XML parsing since
			 * the string must retain ending, starting, or new line characters.
			 */
			if(value.startsWith(" ") || value.endsWith(" ") || value.contains("\n")){
				CDATA cdata = new CDATA(value);
				parent.addContent(cdata);
			} else{
				parent.setText(value);
			}
			
		} else{
			parent.addContent(serialize(items));
		}
	}

	
	public static List<Element> serialize(List<IDataItem> dataItems){
		List<Element> list = new ArrayList<>();
		for(IDataItem item : dataItems){
			list.add(serialize(item));
		}
		return list;
	}
	
}
