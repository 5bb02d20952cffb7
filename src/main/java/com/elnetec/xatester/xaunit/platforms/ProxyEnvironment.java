/*
 * Forwards almost every IEnvironment call to the environment registered for a fixed platform id,
 * or to the default platform's adapter when that id is not registered. The delegate is looked up
 * in EnvironmentRegistry again on every call rather than cached. A registration made after
 * construction therefore takes effect on the next call, with no need to rebuild the proxy. Only
 * the id itself, the label fallback and the CC jar directory are answered without delegating, so
 * the proxy holds no state beyond that id.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ComponentDoesNotExistException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataConformingException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataMissingException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.platforms.jobs.IJESStrategy;
import com.google.common.base.Optional;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Proxy of the platform Adapter protocol
 * Delegates commands to the specific platform as defined by the platformId,
 * or to the default platform when it is not registered
 *
 */
public class ProxyEnvironment implements IEnvironment {

	/**
	 * The proxy's only state; getId returns it directly, and getLabel falls back to it when the
	 * delegate cannot supply a label.
	 */
	private final String platformId;

	/**
	 * The id is not checked here; an unknown id only takes effect at the first delegated call,
	 * when getEnvironment falls back to the default platform.
	 */
	public ProxyEnvironment(String platformId){
		this.platformId = platformId;
	}

	/**
	 * Resolves the delegate from the registry's Optional. If the id is registered, its environment
	 * is used. If not, the default platform's adapter is used. For example, a proxy built for an
	 * unregistered id "X" sends every delegated call to the default adapter, while getId still
	 * reports "X".
	 */
	private IEnvironment getEnvironment() {
		Optional<IEnvironment> platformAdapter = EnvironmentRegistry.getInstance().getEnvironment(platformId);
		if(!platformAdapter.isPresent()){
			return EnvironmentRegistry.getInstance().getDefault().getPlatformAdapter();
		}
		return platformAdapter.get();
	}

	/**
	 * Like every delegating method below, this resolves the delegate afresh, so two successive
	 * calls can reach different environments if the registry changes in between.
	 */
	@Override
	public IEnvironmentType getEnvironmentType() {
		return getEnvironment().getEnvironmentType();
	}

	@Override
	public String getDefaultDatabase() {
		return getEnvironment().getDefaultDatabase();
	}

	@Override
	public Connection getDatabaseConnection(String database, String userId, String password) throws Exception {
		return getEnvironment().getDatabaseConnection(database, userId, password);
	}

	/**
	 * Answered from the stored id rather than the delegate, so it stays the requested id even when
	 * the default platform is serving the calls.
	 */
	@Override
	public String getId() {
		return platformId;
	}

	@Override
	public String extractFile(String filePath, boolean asHex, String userid, String password, ILogger logger,
			String certificate) throws Exception {
		return getEnvironment().extractFile(filePath, asHex, userid, password, logger, certificate);
	}

	@Override
	public MComponentData getComponentMetadata(String componentName,
                                               String componentType,
                                               String sourceLibrary,
                                               List<String> sourceLibraries,
                                               List<String> copybookNames,
                                               boolean useCopyReplace,
                                               boolean analyzeModule,
                                               String userName,
                                               String password,
                                               ILogger logger,
                                               IProgressMonitor pmonitor) throws CommunicationException {
		// All eleven arguments are passed through unchanged and in the same order, and a
		// CommunicationException from the delegate reaches the caller as is.
		return 
				getEnvironment().getComponentMetadata(
														componentName,
														componentType,
														sourceLibrary,
														sourceLibraries,
														copybookNames,
														useCopyReplace,
														analyzeModule,
														userName, 
														password,
														logger, 
														pmonitor
														);
	}

	@Override
	public IExecutionResult executeScript(IExecutionContext context, IProgressMonitor pmonitor) {
		return getEnvironment().executeScript(context, pmonitor);
	}

	@Override
	public IComponentResponse executeComponent(IExecutionContext context, IComponent component,
			IDataContainer resolvedData, IProgressMonitor pmonitor)
					throws ComponentMetadataMissingException, ComponentDoesNotExistException,
					ComponentMetadataConformingException, InvalidContextDataException,
					CommunicationException, InterruptedException {
		// Every checked exception the delegate declares propagates unchanged; the proxy adds no
		// handling or translation.
		return getEnvironment().executeComponent(context, component, resolvedData, pmonitor);
	}

	@Override
	public Map<String, List<String>> getDataValues() {
		return getEnvironment().getDataValues();
	}

	@Override
	public String getDriverName() {
		return getEnvironment().getDriverName();
	}

	@Override
	public String getDriverURL() {
		return getEnvironment().getDriverURL();
	}

	@Override
	public String executeJob(IExecutionContext context, String jobDefinition, JobComponent.JobLocation jobLocation, Optional<String> jobName, boolean async,
			IProgressMonitor pmonitor) throws CommunicationException, TimeoutException {
		// The Optional job name and the async flag are handed to the delegate as given, so the
		// semantics of async execution belong entirely to the resolved environment.
		return getEnvironment().executeJob(context, jobDefinition, jobLocation, jobName, async, pmonitor);
	}

	@Override
	public String getCollectorIPaddress() {
		return getEnvironment().getCollectorIPaddress();
	}

	@Override
	public int getCollectorPort() {
		return getEnvironment().getCollectorPort();
	}

	@Override
	public OSType getOSType() {
		return getEnvironment().getOSType();
	}

	@Override
	public IJESStrategy getJESStrategy() {
		return getEnvironment().getJESStrategy();
	}

	@Override
	public String extractSpoolFile(IExecutionContext context, String jobId, String jobName, String stepName,
			String ddName,String userid, String password, ILogger logger, String certificate) throws Exception {
		// Credentials and certificate are forwarded without inspection; any exception from the
		// delegate propagates to the caller.
		return getEnvironment().extractSpoolFile(context, jobId, jobName, stepName, ddName, userid, password,
				logger, certificate);
	}

	@Override
	public String getServerAddress() {
		return getEnvironment().getServerAddress();
	}

	@Override
	public int getServerSocketPort() {
		return getEnvironment().getServerSocketPort();
	}

	@Override
	public String getCodepage() {
		return getEnvironment().getCodepage();
	}

	@Override
	public String getEncoding() {
		return getEnvironment().getEncoding();
	}

	@Override
	public FTPType getFTPType() {
		return getEnvironment().getFTPType();
	}

	@Override
	public String getCollectorFileRoot() {
		return getEnvironment().getCollectorFileRoot();
	}

	@Override
	public int getFTPPort() {
		return getEnvironment().getFTPPort();
	}

	@Override
	public int getMQPort() {
		return getEnvironment().getMQPort();
	}

	@Override
	public SocketType getServerSocketType() {
		return getEnvironment().getServerSocketType();
	}

	/**
	 * Only accessor that guards against failure: any Exception thrown while resolving the delegate
	 * or reading its label is caught. That lets a label be shown for an id whose environment
	 * cannot be reached.
	 */
	@Override
	public String getLabel() {
		try{
			return getEnvironment().getLabel();
		} catch (Exception e){
			// Falls back to the raw platform id, so this method never throws an Exception
			// subclass.
			return platformId;
		}
	}

	@Override
	public Optional<String> getSystemUserId() {
		return getEnvironment().getSystemUserId();
	}

	@Override
	public Optional<String> getSystemPassword() {
		return getEnvironment().getSystemPassword();
	}

	@Override
	public MQProviderType getMQProviderType() {
		return getEnvironment().getMQProviderType();
	}

	@Override
	public Optional<String> getUserHomePath(String userid) {
		return getEnvironment().getUserHomePath(userid);
	}

	@Override
	public List<RemoteCompareResult> compareFiles(IExecutionContext context, final SnapshotCompareData compareData) throws CommunicationException, IOException {
		// The compare data is passed through unchanged; IOException and CommunicationException
		// from the delegate propagate.
		return getEnvironment().compareFiles(context, compareData);
	}

	@Override
	public AccessType getCollectorAccessType() {
		return getEnvironment().getCollectorAccessType();
	}

	@Override
	public String getCollectorAccessURL() {
		return getEnvironment().getCollectorAccessURL();
	}

	@Override
	public int getMaxRequestLength() {
		return getEnvironment().getMaxRequestLength();
	}

	@Override
	public Version getVersion() {
		// The version reported is that of whichever environment is resolved at call time, which is
		// the default platform's when the id is unregistered.
		return getEnvironment().getVersion();
	}

	@Override
	public String getDatasetHighLevelQualifier() {
		return getEnvironment().getDatasetHighLevelQualifier();
	}

	@Override
	public Optional<String> getSkeleton(SkeletonType skeletonType) {
		// The Optional from the delegate is returned as is, so an absent skeleton stays absent
		// rather than being replaced by a default.
		return getEnvironment().getSkeleton(skeletonType);
	}

	@Override
	public Map<String, String> getSkeletonProperties() {
		return getEnvironment().getSkeletonProperties();
	}
	
	@Override
	public String getCCJarDir() {
		return null;
	}
}
