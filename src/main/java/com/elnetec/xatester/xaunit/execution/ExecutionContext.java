/*
 * Holds what one test-scenario run needs: the scenario, an optional database name, external
 * resources supplied in memory and a per-context execution cache, plus the settings inherited from
 * AbstractContext. A Builder gathers these values, checks them in build or buildWithoutCredentials
 * and copies them into a new context. External resources are looked up first in the in-memory map
 * and otherwise read from disk, with relative paths resolved against the scenario file's folder.
 * execute then either hands the context to the environment for remote execution or interprets it
 * locally.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.util.JCLGenerator;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.CDATA;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ExecutionContext extends AbstractContext implements
		IExecutionContext {
	public static class Builder extends
			AbstractContext.Builder<Builder, IExecutionContext> {
		private IXaUnit xaUnit;
		/**
		 * Each value is a "Resource" wrapper holding either one cloned XML element or a CDATA
		 * text; the lookup methods tell the two apart by whether the wrapper has child elements.
		 */
		private final Map<IPath, org.jdom2.Element> externalResourcesMap = new HashMap<IPath, org.jdom2.Element>();
		private Optional<String> database = Optional.absent();

		public Builder setXaUnit(IXaUnit xaUnit) {
			this.xaUnit = xaUnit;
			return this;
		}

		public Builder setDatabase(Optional<String> database) {
			this.database = database;
			return this;
		}

		public IXaUnit getXaUnit() {
			return xaUnit;
		}

		public Builder addExternalResource(IPath filePath, Element element) {
			// The clone is needed because a JDOM element that already has a parent cannot be added
			// to another one; it also leaves the caller's element untouched.
			externalResourcesMap.put(filePath,new Element("Resource").addContent(element.clone()));
			return this;
		}
		
		public Builder addExternalResource(IPath filePath, String content) {
			CDATA cData = new CDATA(content);
			externalResourcesMap.put(filePath,new Element("Resource").addContent(cData));
			return this;
		}
		

		
		@Override
		public Builder fromContext(IContext context) {
			super.fromContext(context);
			if (context instanceof ExecutionContext) {
				ExecutionContext ctx = (ExecutionContext) context;
				xaUnit = ctx.getXaUnit();
				database = ctx.getDatabase();
				// Only an ExecutionContext source supplies the scenario, database and resources,
				// and its resources are merged into any already added; any other IContext fills
				// only the base settings.
				externalResourcesMap.putAll(ctx.externalResources);
			}
			return this;
		}

		@Override
		public ExecutionContext build() {
			// Passes true to checkParameters unless passticket is set, while
			// buildWithoutCredentials always passes false. In both cases a missing scenario fails
			// with a NullPointerException from checkNotNull.
			if (!passticket) {
				checkParameters(true);
			} else {
				checkParameters(false);
			}
			
			Preconditions.checkNotNull(xaUnit, "Test Scenario cannot be null");
			
			return new ExecutionContext(this);
		}
				
		public ExecutionContext buildWithoutCredentials() {
			checkParameters(false);
			Preconditions.checkNotNull(xaUnit, "Test Scenario cannot be null");
			
			return new ExecutionContext(this);
		}

		public Optional<String> getDatabase() {
			return database;
		}


		@Override
		public Optional<String> getAccountInfo() {
			return accountInfo;
		}
		
		@Override
		public Optional<String> getDatasetHQL() {
			return datasetHQL;
		}

	}

	/**
	 * Created per instance, so a context built with fromContext starts with an empty cache.
	 */
	private final IExecutionCache cache = new ExecutionCache();
	private final Map<IPath, org.jdom2.Element> externalResources  = new HashMap<IPath, org.jdom2.Element>();
	private final IXaUnit xaUnit;
	private Optional<String> database = Optional.absent();

	/**
	 * The compact format keeps serialized resources free of added indentation and line breaks.
	 */
	private static XMLOutputter xmlOutputter = new XMLOutputter(Format.getCompactFormat());
	
	public static Builder createBuilder() {
		return new Builder();
	}

	private ExecutionContext(Builder builder) {
		super(builder);
		this.xaUnit = builder.xaUnit;
		this.externalResources.putAll(builder.externalResourcesMap);
		this.database = builder.database;
		this.accountInfo = builder.accountInfo;
		this.datasetHQL = builder.datasetHQL;
	}

	// parser that does not resolve external entities or load external DTDs
	private static SAXBuilder createSaxBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	@Override
	public IExecutionCache getExecutionCache() {
		return cache;
	}

	@Override
	public IXaUnit getXaUnit() {
		return xaUnit;
	}

	@Override
	public Optional<IPath> getXaUnitPath() {
		return getXaUnit().getFilePath();
	}

	@Override
	public Optional<MComponentData> getMetaData(String componentName) {
		for (MComponentData mData : xaUnit.getMetaComponentData()) {
			// Names are compared ignoring case, and the first matching entry wins.
			if (componentName.equalsIgnoreCase(mData.getName())) { 
				return Optional.of(mData);
			}
		}
		return Optional.absent();
	}
	
	@Override
	public String getExternalResourceContentAsString(IPath path) throws IOException {
		if (externalResources.containsKey(path)) {
			// A wrapper with no child elements holds CDATA text, which is returned as is;
			// otherwise the stored element is serialized with the compact outputter.
			if (externalResources.get(path).getChildren().size() == 0) {
				return externalResources.get(path).getText();
			} else {
				try {
					return xmlOutputter.outputString(getExternalResourceContent(path));
				} catch (JDOMException e) {
					throw new IOException("Unable to serialize external resource from XML to String", e);
				}
			}
		} else if ("xls".equalsIgnoreCase(path.getFileExtension()) || "xlsx".equalsIgnoreCase(path.getFileExtension())) {
			// Spreadsheet files are binary, so their bytes are returned hex-encoded, two lowercase
			// characters per byte; bytes 0x50 0x4B, for example, become "504b".
			if (path.isAbsolute()) {
				return Hex.encodeHexString(FileUtils.readFileToByteArray(path.toFile()));
			} else if (getXaUnitPath().isPresent()) {
				// A relative path is resolved against the scenario file's folder: with the
				// scenario at Tests/scenario.xml, the path data/in.xlsx reads Tests/data/in.xlsx.
				return Hex.encodeHexString(FileUtils.readFileToByteArray(getXaUnitPath().get().removeLastSegments(1).append(path).toFile()));
			} else {
				throw new IllegalArgumentException(new StringBuilder("No resource was found in the external resource map under the path:")
						.append(path.toString())
						.append(", nor was the path to the Test Scenario defined").toString());
			}
			
		} else if (path.isAbsolute()) {
			// Other files are read as text; readFileToString without a charset uses the platform
			// default encoding.
			return FileUtils.readFileToString(path.toFile());
		} else if (getXaUnitPath().isPresent()) {
			return FileUtils.readFileToString(getXaUnitPath().get().removeLastSegments(1).append(path).toFile());
		} else {
			throw new IllegalArgumentException(new StringBuilder("No resource was found in the external resource map under the path:")
					.append(path.toString())
					.append(", nor was the path to the Test Scenario defined").toString());
		}
	}
	
	@Override
	public Element getExternalResourceContent(IPath path) throws JDOMException, IOException  {
		if (externalResources.containsKey(path)) {
			// The stored element is the wrapper's first child, the one added by
			// addExternalResource with an Element.
			return externalResources.get(path).getChildren().get(0);
		} else 	if (path.isAbsolute()) {
			// Files on disk are parsed with a new parser on each call, and only the root element
			// is returned.
			return createSaxBuilder().build(path.toFile()).getRootElement();
		} else if (getXaUnitPath().isPresent()) {
			File file = getXaUnitPath().get().removeLastSegments(1).append(path).toFile();
			return createSaxBuilder().build(file).getRootElement();
		} else {
			throw new IllegalArgumentException(new StringBuilder("No resource was found in the external resource map under the path:")
					.append(path.toString())
					.append(", nor was the path to the Test Scenario defined").toString());
		}
	}
	
	@Override
	public Set<IPath> getExternalResources() {
		return externalResources.keySet();
	}


	@Override
	public Optional<String> getDatabase() {
		return database;
	}

	@Override
	public Optional<String> getSkeleton(IEnvironment.SkeletonType skeletonType) throws IOException {
		// Without a context path, no skeleton is looked up and absent is returned.
		if (getPath().isPresent()) {
			if (getSkeletonDirectoryPath().isPresent()) {
				// With a skeleton directory set, the file is that directory under the context
				// file's folder, plus the type constant's name and ".jcl"; it is read as UTF-8 and
				// passed through JCLGenerator.clean. A missing file is an error on this branch.
				IPath path = getPath().get().removeLastSegments(1).append(getSkeletonDirectoryPath().get()).append(skeletonType.name()).addFileExtension("jcl");
				if (path.toFile().exists()) {
					return Optional.of(JCLGenerator.clean(FileUtils.readFileToString(path.toFile(), "UTF-8")));
				} else {
					throw new FileNotFoundException(new StringBuilder("The skeleton file ").append(path.toString()).append(" does not exist").toString());
				}
			} else {
				// Without a skeleton directory, the default is a JCL folder two levels up: for
				// context path p/q/r.ctx and a type constant T it reads p/JCL/T.jcl. A missing
				// file here gives absent rather than an exception.
				IPath path = getPath().get().removeLastSegments(2).append("JCL").append(skeletonType.name()).addFileExtension("jcl");
				if (path.toFile().exists()) {
					return Optional.of(JCLGenerator.clean(FileUtils.readFileToString(path.toFile(),"UTF-8")));
				}
			}
		} 
		return Optional.absent();
	}

	
	@Override
	public IExecutionResult execute(IProgressMonitor pmonitor) {
		// The remote flag inherited from AbstractContext chooses between running the scenario
		// through the environment and interpreting it in this process; either way the result is
		// returned directly.
		if (remote) {
			return getEnvironment().executeScript(this, pmonitor);
		} else {
			return XaUnitInterpreter.interpret(this, pmonitor);
		}
	}
	
	@Override
	public boolean isResetCodeCoverage() {
		return this.resetCodeCoverage;
	}

	public void setUseRepository(boolean useRepository) {
		this.useRepository = useRepository;
	}
}
