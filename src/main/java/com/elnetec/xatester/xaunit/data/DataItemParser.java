package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaReplaceable;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.parsers.ParserContants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.located.Located;
import org.jdom2.located.LocatedJDOMFactory;

//TODO: Make messages constants and externalized!!!
/**
 * Converts a XML document into an {@link IDataItem} instance. The fundamental rule with this parser is that every XML
 * element gets parsed into an {@link IDataItem} where the name of the element is the name of the dataItem and any text
 * associated with the XML element (child element are also converted into IDataItems and injected into the children list
 * of the container dataItem) is the value of the dataItem.  If a element in the XML document uses the data namespace
 * then that element is a special element for this parser.  The local name of the element
 * defines the type of dataItem to create ("String" or "Replaceable").  Here is a sample of an XML document that will
 *  be parsed into an IDataItem
 *  {@code
 *  <data>
 *  	<elementItem expected="1.0">
 *  		<String>2.0</String>
 *  	</elementItem>
 *  </data>
 *  }
 *  The created IDataItem will have a name of "data" and a child IDataItem with the name of "elementItem" and 
 *  have an expected value of "1.0" and a child IDataItem created from the String element with a value of 2.0
 */
public class DataItemParser {
	
	private DataItemParser(){
		/*
		 * Prevent instantiations
		 */
	}
	
	/**
	 * Parse an XML string into a single IDataItem instance.
	 * @param xmlString The string to parse
	 * @return The single IDataItem instance or absent if there is a problem during parsing
	 */
	public static Optional<IDataItem> parse(String xmlString){
		/*
		 * Use JDOM since it is more helpful than SAX and easier to manipulate than DOM
		 */
		SAXBuilder saxBuilder = new SAXBuilder();
		// External entities are not resolved
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// With external entities off, a document that refers to an outside entity parses without
		// loading that resource.
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Any parse or read error and any ParseException are swallowed, so the caller gets absent
		// with no detail about the cause.
		try{
			saxBuilder.setJDOMFactory(new LocatedJDOMFactory());
			Document doc = saxBuilder.build(new StringReader(xmlString));
			return Optional.<IDataItem>of(parse(doc.getRootElement()));
		} catch(JDOMException ex){
			return Optional.absent();
		} catch(IOException ex){
			return Optional.absent();
		} catch(ParseException ex){
			return Optional.absent();
		}
	}
	
	/**
	 * Parse an XML file into a list of of IDataItem instances using the root element of the file as the entry point
	 * where the children of the root element translate into IDataItem instances.
	 * If the file is not an XML file but instead a Java properties file, the parse method will delegate to 
	 * {@link DataFactory#create(java.lang.String, java.lang.String) } with
	 * the key of the property as the name of the DataItem, and the value of the property as the
	 * value of the DataItem.  
	 * @param file the file to parse
	 * @return The list of IDataItem instances
	 * @throws JDOMException if the XML file cannot be parsed
	 * @throws ParseException If there is a concern with specific XA conventions in the parsed files
	 * @throws IOException  If there is a problem reading the file
	 */
	public static List<IDataItem> parse(File file) throws JDOMException, ParseException, IOException{

		// A name ending in ".properties" is read as a Java properties file, whatever its content,
		// and never reaches the XML parser.
		if(file.getName().endsWith(".properties")){
			Properties properties = new Properties();
			try(FileReader reader = new FileReader(file)){
				properties.load(reader);
			}
			// Properties keep no order, so the items come back in no fixed order, and each item
			// holds a key and its value.
			return parseFromProperties(properties);
		}
		SAXBuilder saxBuilder = new SAXBuilder();
		// External entities are not resolved
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setJDOMFactory(new LocatedJDOMFactory());
		Document doc = saxBuilder.build(file);
		// The root element yields no item of its own, and only its direct children become items,
		// in document order.
		return parse(doc.getRootElement().getChildren());
	}
	
	/**
	 * Each property becomes one simple item named by its key. An empty Properties gives an empty
	 * list.
	 */
	public static List<IDataItem> parseFromProperties(Properties properties){
		List<IDataItem> items = new ArrayList<>();
        // propertyNames also includes keys from any defaults table, and the cast below needs every
        // key to be a String.
        Enumeration<?> propertyNames = properties.propertyNames();
        while(propertyNames.hasMoreElements()){
            String propertyName = (String) propertyNames.nextElement();
            String value = properties.getProperty(propertyName);
            items.add(DataFactory.create(propertyName, value));
        }        
        return items;
	}
	
	/**
	 * Parse an JDOM Element into an IDataItem instance.
	 * @param element The Element to transform into an IDataItem instance
	 * @return the parsed IDataItem
	 * @throws ParseException if the element cannot be parsed into an IDataItem
	 */
	public static IDataItem parse(Element element) throws ParseException{
		 return parse(element, false);
	}
	
	/**
	 * Parse an JDOM Element into an IDataItem instance.
	 * @param element The Element to transform into an IDataItem instance
	 * @param namesToLowerCase  if this is set to true, then the name property of any dataItem will be changed
	 * to lowercase when the dataItem is created
	 * @return the parsed IDataItem
	 * @throws ParseException if the element cannot be parsed into an IDataItem
	 */
	public static IDataItem parse(Element element, boolean namesToLowerCase) throws ParseException{
		// Elements without a namespace are treated as being in the default namespace
		if(element.getNamespace() == null || Strings.isNullOrEmpty(element.getNamespaceURI())){
			// After this step an element never has an empty namespace, so the checks below only
			// need to compare namespaces.
			element.setNamespace(ParserContants.DEFAULT_NAMESPACE);
		}
		
		if(ParserContants.DATA_NAMESPACE.equals(element.getNamespace())){
			if("String".equals(element.getName())){
                // Text takes priority over the value attribute. The attribute is read only when
                // the text is empty, so <String value="x"/> gives "x".
                if(element.getText().length() == 0 && element.getAttribute("value") != null){
                    return setupItem(element, DataFactory.create(element.getAttributeValue("value")));
                }
				else{
					return setupItem(element, DataFactory.create(element.getText()));
				}
			} else if("Replaceable".equals(element.getName())){
				// A Replaceable wraps exactly one component element. Zero children and more than
				// one child are both rejected.
				if(element.getChildren().size() > 1){
					throw new ParseException("Only one child is allowed in a Replaceable data item", element);
				}
				else if(element.getChildren().size() == 0){
					throw new ParseException("The Replaceable data item must have one replaceable component child", element);
				}
				Element cEl = element.getChildren().get(0);
				
				// The factory is looked up by the child's element name, so that name must match an
				// id held in the registry.
				Optional<IXaComponentFactory<IXaComponent>> factory = XaComponentRegistry.getInstance().getFactory(cEl.getName());
				if(!factory.isPresent()){
					throw new ParseException("No factory found for the replaceable component id:" + cEl.getName(), cEl);
				}
				
				IXaComponent component = factory.get().parse(cEl);
				// This test also fails for a null component, which is why the message below
				// handles null.
				if(!(component instanceof IXaReplaceable)){
					throw new ParseException("The component " + (component == null?"Not defined": component.getLangTypeId()) + " in the replaceable data item is not a IXaReplaceable component", element); 
				}
				
				// The component gets the line of its own element, while the wrapper item gets the
				// Replaceable element's line through setupItem.
				component.setLineNumber(getLineNumber(cEl));
				return setupItem(element, DataFactory.createReplaceable((IXaReplaceable)component));

			} else{
				// Only String and Replaceable are known in the data namespace, and any other name
				// in it is an error.
				throw new ParseException("The element " + element.getName() + " is not using the DataItem or default namespace ", element);
			}
		} else if(ParserContants.DEFAULT_NAMESPACE.equals(element.getNamespace())){
            // A name attribute overrides the element name. This lets names that cannot be XML
            // element names survive a serializer round trip.
            String elementName = (element.getAttribute("name") != null)?element.getAttributeValue("name"):element.getName();
			DataFactory.Builder builder = DataFactory.createBuilder().setName( namesToLowerCase?elementName.toLowerCase():elementName);
			// With child elements present, text mixed in beside them is ignored.
			if(element.getChildren().size() != 0){
				for(Element childEl : element.getChildren()){
					builder.addDataItem(parse(childEl, namesToLowerCase));
				}
			} else{
				String value = element.getText();
				/*
				 * A value wrapped in single quotes (used to keep spaces at either end of the string)
				 * is unwrapped.
				 */
				if(value.startsWith("\'") && value.endsWith("\'") && value.length() > 1){
					builder.addDataItem(DataFactory.create(value.substring(1, value.length() -1)));
				} else{
					builder.addDataItem(DataFactory.create(value));
				}
			}
			
			// A missing attribute makes parseBoolean return false, so hexed and deactive default
			// to off.
			builder.setHexed(Boolean.parseBoolean(element.getAttributeValue("hexed")))
				   .setDeactive(Boolean.parseBoolean(element.getAttributeValue("deactive")))
                                   .setExpected(Optional.fromNullable(element.getAttributeValue("expected")))						   
                                   .setVerifyExpression(Optional.fromNullable(element.getAttributeValue("verifyExpression")));
			
			return setupItem(element, builder.build());
		} else{ // any other namespace is handled the same way as the default namespace
			String elementName = (element.getAttribute("name") != null)?element.getAttributeValue("name"):element.getName();
			DataFactory.Builder builder = DataFactory.createBuilder().setName( namesToLowerCase?elementName.toLowerCase():elementName);
			if(element.getChildren().size() != 0){
				for(Element childEl : element.getChildren()){
					builder.addDataItem(parse(childEl, namesToLowerCase));
				}
			} else{
				String value = element.getText();
				
				if(value.startsWith("\'") && value.endsWith("\'") && value.length() > 1){
					builder.addDataItem(DataFactory.create(value.substring(1, value.length() -1)));
				} else{
					builder.addDataItem(DataFactory.create(value));
				}
			}
			
			builder.setHexed(Boolean.parseBoolean(element.getAttributeValue("hexed")))
				   .setDeactive(Boolean.parseBoolean(element.getAttributeValue("deactive")))
                                   .setExpected(Optional.fromNullable(element.getAttributeValue("expected")))						   
                                   .setVerifyExpression(Optional.fromNullable(element.getAttributeValue("verifyExpression")));
			
			return setupItem(element, builder.build());
		}
	}
    
    /**
     * verifiedFalse is set only when the attribute is present, so items without the attribute keep
     * their own default.
     */
    private static IDataItem setupItem(Element element, IDataItem item){
        if(element.getAttributeValue("verifiedFalse") != null){ 
            item.setVerifedFalse(element.getAttributeValue("verifiedFalse"));
        }
        item.setLineNumber(getLineNumber(element));
        return item;
    }
	
	/**
	 * Get the line number on which the given element was parsed or -1 if the element does not contain an actual parsed line number
	 * @param element the element to get the line number for
	 * @return a parsed line number for the given element
	 */
	private static int getLineNumber(Element element){
		// Only a builder that makes located elements records lines, so elements made any other way
		// report -1.
		if(element instanceof Located){
			return ((Located)element).getLine();
		}
		return -1;
	}
	
	/**
	 * Takes a list of elements and converts each of them to an IDataItem instance, keeping the order of the elements.
	 * @param elements the elements to parse
	 * @return the list of IDataItems
	 * @throws ParseException if any of the elements cannot be parsed
	 */
	public static List<IDataItem> parse(List<Element> elements) throws ParseException{
		List<IDataItem> items = new ArrayList<>();
		// Unlike the nested parse, top-level names here are never lowercased.
		for(Element element : elements){
			items.add(parse(element));
		}
		return items;
	}
        
        /**
        * Parse the children of the given parent element and add them in the order they appear to the returned list.
        * If the parent does not have any children, the text of the parent, if not empty, will be added as a single value
        * @param parent the element whose children are parsed
        * @return the list of children IDataItem
        * @throws ParseException if there is a problem parsing any of the children
        */
        public static List<IDataItem> parseChildren(Element parent) throws ParseException{
                List<IDataItem> items = new ArrayList<>();
                // Text is used only when there are no child elements, and empty text gives an
                // empty list.
                if(parent.getChildren().size() > 0){
                    for(Element element : parent.getChildren()){
                            items.add(parse(element));
                    }
                    return items;
                }
                else if(!Strings.isNullOrEmpty(parent.getText())){
                    items.add(DataFactory.create(parent.getText()));
                }
                return items;
        }
}
