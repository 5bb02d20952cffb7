/*
 * Models a SubScript element that runs another script file inside the current execution and keeps
 * what that run produced. interprete first obtains the sub unit, either one supplied to the
 * builder or one loaded through the context and parsed with a path resolved against the parent
 * script's location. It wraps the parent context in SubContext, runs the interpreter on it, and
 * turns a FAILURE result into ExecutionStoppedException. It then returns a new component whose
 * result unit's top-level components become its children. SubContext forwards nearly every call to
 * the parent context but supplies its own unit, path, metadata lookup, logger and remote flag. It
 * also resolves external resource paths relative to the subscript's location.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.frameworks.hostservices.common.api.AuthenticationType;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IExternalResource;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.JobDefinition;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.AbstractLogger;
import com.elnetec.xatester.xaunit.execution.CCLevelType;
import com.elnetec.xatester.xaunit.execution.EndpointCredentials;
import com.elnetec.xatester.xaunit.execution.ExecutionResult;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.IExecutionCache;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.execution.XaUnitInterpreter;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Component that represents interpretation of <code>SubScript</code> first class
 * component in xaunit.
 */
public class SubscriptComponent extends AbstractXaExecutable implements IExternalResource
{
	public static final String COMPONENT_ID = "SubScript";

	/**
	 * Not final because setFilePath can replace it. getFilePath wraps it with Optional.of, so it
	 * has to stay non-null.
	 */
	private IPath filePath;

	/**
	 * A unit supplied up front. When absent, getSubXaUnit loads and parses the file on every
	 * interpretation.
	 */
	private final Optional<IXaUnit> subxaUnit;
	/**
	 * Present only on the components that interprete returns, and it drives getChildren.
	 */
	private final Optional<IXaUnit> xaUnitResult;

	/**
	 * Builder pattern implementation
	 */
	public static class Builder implements IXaComponentBuilder<SubscriptComponent>
	{
		/**
		 * Kept as an Optional so build can reject a builder whose path was never set.
		 */
		private Optional<IPath> filePath = Optional.absent();

		private Optional<IXaUnit> xaUnitResult = Optional.absent();
		private Optional<IXaUnit> subxaUnit = Optional.absent();

		public Builder setFilePath(IPath filePath)
		{
			this.filePath = Optional.of(filePath);
			return this;
		}

		public Builder setResult(Optional<IXaUnit> xaUnitResult)
		{
			this.xaUnitResult = xaUnitResult;
			return this;
		}

		public Builder setSubScript(Optional<IXaUnit> subxaUnit)
		{
			this.subxaUnit = subxaUnit;
			return this;
		}

		@Override
		public Builder fromExisting(SubscriptComponent component)
		{
			// no id;
			this.filePath = Optional.fromNullable(component.filePath);
			// Both units are copied as they are, so a copy shares the same unit objects as the
			// source component.
			this.subxaUnit = component.subxaUnit;
			this.xaUnitResult = component.xaUnitResult;

			return this;
		}

		@Override
		public SubscriptComponent build()
		{
			// Guava's checkArgument throws IllegalArgumentException with this message when no path
			// was given.
			Preconditions.checkArgument(this.filePath.isPresent(), "File path must be set");

			return new SubscriptComponent(this);
		}
	}

	public static Builder createBuilder()
	{
		return new Builder();
	}

	private SubscriptComponent(Builder builder)
	{
		// SubScript components never carry an id.
		super(Optional.<String> absent());

		this.filePath = builder.filePath.get();
		this.subxaUnit = builder.subxaUnit;
		this.xaUnitResult = builder.xaUnitResult;
	}

	public void setFilePath(IPath filePath)
	{
		this.filePath = filePath;
	}

	@Override
	public Optional<IPath> getFilePath()
	{
		return Optional.of(filePath);
	}

	public IPath getSubscriptPath()
	{
		return this.filePath;
	}

	public Optional<IXaUnit> getSubscriptXaUnit()
	{
		return this.subxaUnit;
	}

	@Override
	public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException
	{
		ILogger logger = context.getLogger();
		// The plain path stored on this component is logged here, before any resolution against
		// the parent script.
		logger.log(COMPONENT_ID, new StringBuilder("Interpreting SubScript path:").append(getSubscriptPath().toString()).toString(), ILogger.Severity.INFO);
		// 1. execute
		IXaUnit subUnit = getSubXaUnit(context);
		
		// The sub context gets the parent context, the unit to run and this component's path as
		// its starting location.
		IExecutionContext subContext = new SubContext(context, subUnit, getFilePath());
		logger.log(COMPONENT_ID, ILogger.Severity.LOG, "context path:", context.getPath().isPresent() ? context.getPath().get() : "none", " subscript path:", getFilePath().isPresent() ? getFilePath().get() : "none", " Sub context path:", subContext.getPath().isPresent() ? subContext.getPath().get() : "none");
		
		// get subunit and just interprete.
		IExecutionResult result = XaUnitInterpreter.interpret(subContext, pmonitor);
		// Only FAILURE stops the parent script. Any other result type counts as a completed
		// subscript.
		if (result.getResultType() == ExecutionResult.ResultType.FAILURE)
		{
			throw new ExecutionStoppedException(
					new StringBuilder("Error in executing subscript. ").append(result.getMessage()).toString());
		} 
		logger.log(COMPONENT_ID,"SubScript completed", ILogger.Severity.INFO);
		
		// 2. finish
		SubscriptComponent subscript = createBuilder()
				.setFilePath(filePath)
				.setResult(Optional.of(result.getResultXaUnit()))
				.build();

		return subscript;
	}

	/**
	 * Returns either existing subscript xaunit or tries to parse the subscript
	 * file.
	 */
	private IXaUnit getSubXaUnit(IExecutionContext context) throws ExecutionStoppedException
	{
		if (!this.subxaUnit.isPresent())
		{
			// parse and build xaunit from file
			// 1. load the subscript content
			Element rootEl = null;
			try
			{
				// When the context is itself a SubContext, it resolves this path against its own
				// location, so nested subscripts load relative to their caller.
				rootEl = context.getExternalResourceContent(getSubscriptPath());
			}
			catch (IOException e1)
			{
				logAndThrowStoppedExecution(context.getLogger(), COMPONENT_ID,  new StringBuilder("Subscript cannot be executed when the file/content is not available. ").append(e1.getMessage()).toString());
			}
			catch (JDOMException e)
			{
				logAndThrowStoppedExecution(context.getLogger(), COMPONENT_ID,  new StringBuilder("Subscript cannot be executed when the file/content is not valid XML. ").append(e.getMessage()).toString());
			}

			IXaUnit subUnit;
			try
			{
				IPath path = null;
				// An absolute subscript path is used unchanged. A relative one is placed beside
				// the current unit's file. For example, a parent file /tests/main.xml with
				// subscript sub/a.xml gives /tests/main.xml minus its last segment, that is
				// /tests, plus sub/a.xml, which is /tests/sub/a.xml.
				if (getSubscriptPath().isAbsolute())
					path = getSubscriptPath();
				else if (context.getXaUnit().getFilePath().isPresent())
				{
					path = context.getXaUnit().getFilePath().get().removeLastSegments(1).append(getSubscriptPath());
				}
				else
				{
					// If the current unit has no file path, the sub unit is parsed with an absent
					// path.
					path = null;
				}
				
				subUnit = XaUnitParser.parse(rootEl, Optional.fromNullable(path));
			}
			catch (JDOMException | IOException | ParseException e)
			{
				logAndThrowStoppedExecution(context.getLogger(), COMPONENT_ID,  new StringBuilder("Unable to parse Subscript element. ").append(e.getMessage()).toString(), e);
				return null;
			}

			return subUnit;
		}

		return subxaUnit.get();
	}

	public Optional<IXaUnit> getXaUnitResult()
	{
		return this.xaUnitResult;
	}

	@Override
	public Optional<IDataContainer> getReferencableData()
	{
		return Optional.absent();
	}

	@Override
	public String getLangTypeId()
	{
		return COMPONENT_ID;
	}

	/**
	 * Returns resulted xaunit direct children
	 */
	@Override
	public List<? extends IASTNode> getChildren()
	{
		// Before execution there is no result unit, so the list is empty. Afterwards, the children
		// are the result unit's top-level components rather than any wrapper node.
		if (xaUnitResult.isPresent())
			return xaUnitResult.get().getAST().getChildComponents();
		return Collections.emptyList();
	}
	
	/**
	 * Execution context for a sub unit. The cache, environment, credentials and settings all come
	 * from the parent, while the location and the unit belong to the subscript.
	 */
	static class SubContext implements IExecutionContext 
	{
		private final IExecutionContext context;
		private final IXaUnit xaUnit;
		private final ILogger logger;
		/**
		 * Starts absent but is always overwritten in the constructor, at least with the passed
		 * subscript path.
		 */
		private Optional<IPath> path = Optional.absent(); 
		
		public SubContext(final IExecutionContext context, final IXaUnit xaUnit, Optional<IPath> subscriptPath)
		{
			this.path = subscriptPath;
			this.context = context;
			this.xaUnit = xaUnit;
			
			// calculate absolute path if available
			if (xaUnit.getFilePath().isPresent())
			{
				// An absolute unit file path wins. A relative one is resolved against the
				// directory of the parent context's path, and only when the parent has a path;
				// otherwise the subscript path passed in stays. For example, parent
				// /tests/main.xml and unit path sub/a.xml give /tests/sub/a.xml.
				if (xaUnit.getFilePath().get().isAbsolute())
					this.path = xaUnit.getFilePath();
				else
				{
					if (context.getPath().isPresent()) this.path = Optional.of(context.getPath().get().removeLastSegments(1).append(xaUnit.getFilePath().get()));
				}
			}
			// create mock logger, that will redirect to normal logger
			this.logger =  new AbstractLogger(context.getLogLevel())
			{
				@Override
				public void logFromFile(String line)
				{
					// NOOP
				}

				@Override
				public void log(String tag, String message, ILogger.Severity severity)
				{
					// The parent's logger is looked up for every message rather than captured
					// once.
					context.getLogger().log(tag, message, severity);
				}
			};
		}
		
		@Override
		public Map<String, List<IReference>> getComponentReferences()
		{
			return context.getComponentReferences();
		}

		@Override
		public List<IReference> getComponentReferences(final String componentName)
		{
			return context.getComponentReferences(componentName);
		}

		@Override
		public boolean isRemote()
		{
			// Reports local execution whatever the parent context says.
			return false;
		}

		@Override
		public ILogger.Severity getLogLevel()
		{
			return context.getLogLevel();
		}

		@Override
		public IExecutionCache getExecutionCache()
		{
			// The parent's cache object is returned, so values the subscript stores, for example
			// the "jobid" entry read by SpoolFile, are visible to the parent script afterwards.
			return context.getExecutionCache();
		}

		@Override
		public IEnvironment getEnvironment()
		{
			return context.getEnvironment();
		}

		@Override
		public ILogger getLogger()
		{
			return logger;
		}

		@Override
		public ExtensionData getExtensionData()
		{
			return context.getExtensionData();
		}

		@Override
		public Optional<IPath> getPath()
		{
			return path;
		}

		@Override
		public IXaUnit getXaUnit()
		{
			return xaUnit;
		}

		@Override
		public Optional<IPath> getXaUnitPath()
		{
			return xaUnit.getFilePath();
		}

		@Override
		public Optional<MComponentData> getMetaData(String componentName)
		{
			// Searches the sub unit's metadata, not the parent's. Names match case-insensitively
			// and the first match is returned.
			for (MComponentData mData: xaUnit.getMetaComponentData())
			{
				if (componentName.equalsIgnoreCase(mData.getName())) return Optional.of(mData);
			}
			return Optional.absent();
		}

		@Override
		public Element getExternalResourceContent(IPath path) throws JDOMException, IOException
		{
			return context.getExternalResourceContent(getFinalPath(path));
		}

		@Override
		public String getExternalResourceContentAsString(IPath path) throws IOException
		{
			return context.getExternalResourceContentAsString(getFinalPath(path));
		}
		
		private IPath getFinalPath(IPath path)
		{
			// With both paths known, the parent directory is taken, the subscript path is made
			// relative to it and appended back, and its file name is dropped before the requested
			// path is added. For example, parent /tests/main.xml, subscript /tests/sub/a.xml and
			// resource data.xml give /tests, then sub/a.xml, then /tests/sub/a.xml, then
			// /tests/sub, and finally /tests/sub/data.xml.
			if (context.getPath().isPresent() && getPath().isPresent())
			{
				IPath parent = context.getPath().get().removeLastSegments(1);
				IPath subscriptPath = getPath().get().makeRelativeTo(parent);
				return parent.append(subscriptPath).removeLastSegments(1).append(path);
			}
			// With only the subscript path, the resource is placed in that path's directory. With
			// neither path, the resource path is used unchanged.
			if (getPath().isPresent())
				return getPath().get().removeLastSegments(1).append(path);
			return path;
		}

		@Override
		public int getTimeout()
		{
			return context.getTimeout();
		}

		@Override
		public IExecutionResult execute(IProgressMonitor pmonitor)
		{
			// Interprets this context's own sub unit, so the resolved path, logger and metadata
			// above apply to the run.
			return XaUnitInterpreter.interpret(this, pmonitor);
		}

		@Override
		public String getUserId()
		{
			// From here to the end, every method forwards unchanged to the parent context. A
			// subscript therefore runs with the parent's credentials, code coverage, reporting and
			// certificate settings.
			return context.getUserId();
		}

		@Override
		public String getPassword()
		{
			return context.getPassword();
		}

		@Override
		public Optional<String> getAccountInfo()
		{
			return context.getAccountInfo();
		}

		@Override
		public Optional<String> getDatasetHQL()
		{
			return context.getDatasetHQL();
		}

		@Override
		public Set<IPath> getExternalResources()
		{
			return context.getExternalResources();
		}

		@Override
		public Optional<ExtensionData> getExtensionData(String componentName)
		{
			return context.getExtensionData(componentName);
		}

		@Override
		public Map<String, ExtensionData> getComponentExtensionDatas()
		{
			return context.getComponentExtensionDatas();
		}

		@Override
		public boolean isUseSimulations()
		{
			return context.isUseSimulations();
		}

		@Override
		public Map<String, String> getComponentIds()
		{
			return context.getComponentIds();
		}

		@Override
		public Optional<String> getComponentId(String componenName)
		{
			return context.getComponentId(componenName);
		}

		@Override
		public Optional<ISimulation> getMockup(String mockupId)
		{
			return context.getMockup(mockupId);
		}

		@Override
		public Optional<JobDefinition> getJobDefinition(String jobDefinitionId)
		{
			return context.getJobDefinition(jobDefinitionId);
		}

		@Override
		public Optional<String> getDatabase()
		{
			return context.getDatabase();
		}

		@Override
		public List<IReference> getComponentPreReferences(String componentName)
		{
			return context.getComponentPreReferences(componentName);
		}

		@Override
		public Map<String, List<IReference>> getComponentPreReferences()
		{
			return context.getComponentPreReferences();
		}

		@Override
		public IContext.DebugType getDebuggerType()
		{
			return context.getDebuggerType();
		}

		@Override
		public CCLevelType getCodeCoverageLevel()
		{
			return context.getCodeCoverageLevel();
		}

		@Override
		public String getCodeCoverageTag()
		{
			return context.getCodeCoverageTag();
		}

		@Override
		public Optional<String> getCodeCoverageIP()
		{
			return context.getCodeCoverageIP();
		}

		@Override
		public int getCodeCoveragePort()
		{
			return context.getCodeCoveragePort();
		}

		@Override
		public String getExecutionId()
		{
			return context.getExecutionId();
		}

		@Override
		public int getJobInfoInterval()
		{
			return context.getJobInfoInterval();
		}

		@Override
		public int getReadTimeout()
		{
			return context.getReadTimeout();
		}

		@Override
		public String getPassword(String userId, String endpointUri)
		{
			return context.getPassword(userId, endpointUri);
		}

		@Override
		public List<EndpointCredentials> getEndpointCredentials()
		{
			return context.getEndpointCredentials();
		}

		@Override
		public boolean isUploadResult()
		{
			return context.isUploadResult();
		}

		@Override
		public Optional<String> getRepositoryId()
		{
			return context.getRepositoryId();
		}

		@Override
		public IEnvironment.AccessType getCodeCoverageAccessType()
		{
			return context.getCodeCoverageAccessType();
		}

		@Override
		public Optional<String> getCCRepository()
		{
			return context.getCCRepository();
		}

		@Override
		public Optional<String> getCCSystem()
		{
			return context.getCCSystem();
		}

		@Override
		public Optional<String> getCCTestID()
		{
			return context.getCCTestID();
		}

		@Override
		public boolean isResetCodeCoverage()
		{
			return context.isResetCodeCoverage();
		}

		@Override
		public boolean isUseRepository()
		{
			return context.isUseRepository();
		}

		@Override
		public Optional<String> getSkeletonDirectoryPath()
		{
			return context.getSkeletonDirectoryPath();
		}

		@Override
		public Optional<String> getSkeleton(IEnvironment.SkeletonType skeletonType) throws IOException
		{
			return context.getSkeleton(skeletonType);
		}

		@Override
		public boolean isNoReport()
		{
			return context.isNoReport();
		}

		@Override
		public boolean isNoResult()
		{
			return context.isNoResult();
		}

		@Override
		public boolean isNoJunit()
		{
			return context.isNoJunit();
		}

		@Override
		public boolean isNoSonar()
		{
			return context.isNoSonar();
		}

		@Override
		public boolean isCLI()
		{
			return context.isCLI();
		}

		@Override
		public Optional<String> getCesURL()
		{
			return context.getCesURL();
		}

		@Override
		public Optional<String> getCesUserId()
		{
			return context.getCesUserId();
		}

		@Override
		public Optional<String> getCesPassword()
		{
			return context.getCesPassword();
		}

		@Override
		public Optional<String> getCustomerid()
		{
			return context.getCustomerid();
		}

		@Override
		public Optional<String> getSiteid()
		{
			return context.getSiteid();
		}

		@Override
		public Optional<String> getFileAidServiceIp()
		{
			return context.getFileAidServiceIp();
		}

		@Override
		public Optional<String> getFileAidServicePort()
		{
			return context.getFileAidServicePort();
		}

		@Override
		public Optional<String> getFileAidWorkspace()
		{
			return context.getFileAidWorkspace();
		}

		@Override
		public Optional<String> getCCProgramType()
		{
			return context.getCCProgramType();
		}

		@Override
		public boolean showCodeCoverageReport()
		{
			return context.showCodeCoverageReport();
		}

		@Override
		public Optional<String> getKeystore()
		{
			return context.getKeystore();
		}

		@Override
		public Optional<String> getKeystorePassword()
		{
			return context.getKeystorePassword();
		}

		@Override
		public Optional<String> getCertificate()
		{
			return context.getCertificate();
		}

		@Override
		public Optional<String> getCertificateAlias()
		{
			return context.getCertificateAlias();
		}

		@Override
		public AuthenticationType getAuthenticationType()
		{
			return context.getAuthenticationType();
		}

		@Override
		public boolean getPassticket()
		{
			return context.getPassticket();
		}		
	}
}
