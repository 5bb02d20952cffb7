package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Pairs a parse status tree with the components found in one file; the status starts OK and only
 * rises as problems are added.
 */
public class ParseResult {

	public enum ComponentType {
		COMPONENT,
		MDATACONTAINER,
		UNKNOWN
	}

	public enum LanguageType {
		RPG,
		EGL,
		COBOL,
		PLI,
		UNKNOWN		
	}
	/**
	 * Inner class, so each component is tied to the enclosing result; type stays UNKNOWN until
	 * set.
	 */
	public class Component {
		private ComponentType type = ComponentType.UNKNOWN;
		
		private String componentName;
		private MDataContainer dataContainer;
		private String mainModule;
		
		public String getComponentName() {
			return componentName;
		}
		/**
		 * @param componentName the componentName to set
		 */
		public void setComponentName(String componentName) {
			this.componentName = componentName;
		}
		/**
		 * @return the mdataContainer
		 */
		public MDataContainer getDataContainer() {	
			return dataContainer;
		}
		/**
		 * @param mdataContainer the mdataContainer to set
		 */
		public void setDataContainer(MDataContainer mdataContainer) {
			this.dataContainer = mdataContainer;
		}
		/**
		 * @return the type
		 */
		public ComponentType getType() {
			return type;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(ComponentType type) {
			this.type = type;
		}
		/**
		 * @return the mainModule
		 */
		public String getMainModule() {
			return mainModule;
		}
		/**
		 * @param mainModule the mainModule to set
		 */
		public void setMainModule(String mainModule) {
			this.mainModule = mainModule;
		}
		/**
		 * @return whether a non-empty mainModule is set
		 */
		public boolean containsMainModule() {
			// An empty string counts as having no main module, same as null.
			if (mainModule != null && !mainModule.isEmpty())
				return true;
			return false;
		}
	}

	/**
	 * Final and created up front, so severity and children are never null even before any problem
	 * is added.
	 */
	private final ParserStatus result = new ParserStatus();
	private File file;
	private LanguageType componentType = LanguageType.UNKNOWN;
	private final List<Component> components = new ArrayList<>();

	public int getSeverity() {
		return result.getSeverity();
	}
	
	public int getCode() {
		return result.getCode();
	}
	
	public String getStatusMessage() {
		// Appends file and one-based line when the top problem has a source line.
		return result.getMessageWithLocation();
	}
	
	public ParseResult addChild(IStatus child) {
		result.addChild(child);
		return this;
	}
	
	public IStatus[] getChildren() {
		return result.getChildren();
	}
	
	/**
	 * Returns only direct children whose code is one of the given codes; with no codes the array
	 * is empty.
	 */
	public ParserStatus[] getChildren(Integer... codes) {
		return result.getChildren(codes);		
	}

	/**
	 * @return the language type
	 */
	public LanguageType getComponentType() {
		return componentType;
	}

	/**
	 * @param componentType the language type to set
	 */
	public void setComponentType(LanguageType componentType) {
		this.componentType = componentType;
	}

	/**
	 * Returns the live list, so callers that change it change this result.
	 */
	public List<Component> getComponents() {
		return components;
	}

	public void addComponent(Component component) {
		components.add(component);
	}
	
	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

	public void print() {
		result.print();
	}
}
