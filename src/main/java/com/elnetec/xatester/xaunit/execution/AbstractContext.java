/*
 * Holds the settings for one test run and exposes them through IContext getters; its only
 * constructor is protected and takes a nested fluent Builder that subclasses extend. A builder is
 * filled by chained setters or copied from an existing context with fromContext, and the
 * constructor then copies the builder's settings into the context. In the context, per-component
 * extension data, references, pre-references and component ids are keyed by lower-cased component
 * name. The report, result, JUnit and Sonar output switches come from the builder in command-line
 * mode or when no Eclipse preferences service exists, and otherwise from workbench preferences.
 * The authentication type is derived from which credential settings are present.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.frameworks.hostservices.common.api.AuthenticationType;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.data.JobDefinition;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * Xaunit main context used to provide initial information about the test configuration.
 * 
 */
public abstract class AbstractContext implements IContext {

	/**
	 * Fluent builder shared by context kinds: U is the concrete builder type that each setter
	 * casts this to and returns, so chained calls keep the subclass's methods, and T is the type
	 * build() returns. The cast (U)this is unchecked, so U has to be the subclass itself; a wrong
	 * U fails only where the returned value is used.
	 */
	public abstract static class Builder<U, T> {

		/**
		 * Stays null until setLogger, fromContext or checkParameters assigns one.
		 */
		protected ILogger logger;

		/**
		 * Absent unless setPath or fromContext sets it; when present, checkParameters derives the
		 * default log file from it.
		 */
		protected Optional<IPath> path = Optional.absent();

		/**
		 * Also the level given to the default logger that checkParameters creates.
		 */
		protected ILogger.Severity logLevel = ILogger.Severity.LOG;
		protected String userid;

		protected Optional<String> password = Optional.absent();

		/**
		 * Defaults for the matching context values; the constructor copies them unchanged, with no
		 * range check.
		 */
		protected int timeout = 600;

		protected int readTimeout = 30;

		protected int jobInfoInterval = 3;

		/**
		 * Collects context-wide extension data; keys added through the string-keyed overloads are
		 * lower-cased first.
		 */
		protected ExtensionData.Builder extensionDataBuilder = ExtensionData.createBuilder();

		/**
		 * Per-component extension data builders keyed by lower-cased component name; the
		 * constructor builds each one into an ExtensionData.
		 */
		protected Map<String, ExtensionData.Builder> componentExtensionDataBuilderMap = new HashMap<String, ExtensionData.Builder>();

		/**
		 * References per component, stored under the name exactly as passed; the constructor
		 * lower-cases the keys when it copies them.
		 */
		protected Map<String, List<IReference>> componentReferencesMap = new HashMap<String, List<IReference>>();

		protected Map<String, List<IReference>> componentPreReferencesMap = new HashMap<String, List<IReference>>();

		/**
		 * Simulations keyed by mockup id as given, with no case folding; a later entry with the
		 * same id overwrites an earlier one.
		 */
		protected Map<String, ISimulation> mockupsMap = new HashMap<String, ISimulation>();

		protected Map<String, String> componentIdsMap = new HashMap<String, String>();

		/**
		 * Keyed by JobDefinition.getId(), so of two definitions with the same id only the last one
		 * added is kept.
		 */
		protected Map<String, JobDefinition> jobDefinitionsMap = new HashMap<String, JobDefinition>();

		protected boolean useSimulations = true;

		protected boolean remote;

		protected boolean useRepository = true;
		
		protected IContext.DebugType debuggerType = IContext.DebugType.NONE;

		protected Optional<String> codeCoverageIP = Optional.absent();

		protected CCLevelType codeCoverageLevel = CCLevelType.LINE;

		protected int codeCoveragePort;

		protected String codeCoverageTag;

		protected IEnvironment environment;

		protected IEnvironment.AccessType codeCoverageAccessType = IEnvironment.AccessType.FTP;

		/**
		 * Credentials keyed by user id and endpoint joined with '#', e.g. "USR1#ep1", so setting
		 * the same pair twice replaces the earlier entry.
		 */
		protected Map<String, EndpointCredentials> endpointCredentials = new HashMap<String, EndpointCredentials>();

		/**
		 * Private, so builder subclasses declared elsewhere reach it only through getRepositoryId
		 * and the setRepositoryId overloads.
		 */
		private Optional<String> repositoryId = Optional.absent();

		protected boolean uploadResult;

		protected Optional<String> accountInfo = Optional.absent();

		protected Optional<String> datasetHQL = Optional.absent();

		protected Optional<String> ccRepository = Optional.absent();

		protected Optional<String> ccSystem = Optional.absent();

		protected Optional<String> ccTestID = Optional.absent();
		
		protected boolean resetCodeCoverage;
		
		protected Optional<String> skeletonDirectoryPath = Optional.absent();	
		
		/**
		 * The four no* switches default to true. Outside command-line mode, when a preferences
		 * service exists, both fromContext and the context constructor replace them with workbench
		 * preference values.
		 */
		protected boolean noReport = true;

		protected boolean noResult = true;

		protected boolean noJunit = true;

		protected boolean noSonar = true;

		/**
		 * Chooses whether the no* switches are taken from the builder or from workbench
		 * preferences.
		 */
		protected boolean cli = false;
		
		protected Optional<String> cesURL = Optional.absent();
		
		protected Optional<String> cesUserId = Optional.absent();
		
		protected Optional<String> cesPassword = Optional.absent();
		
		protected Optional<String> siteid = Optional.absent();
		
		protected Optional<String> customerid = Optional.absent();
		
		protected Optional<String> fileAidServiceIp = Optional.absent();
		
		protected Optional<String> fileAidServicePort = Optional.absent();
		
		protected Optional<String> fileAidWorkspace = Optional.absent();
		
		protected boolean showCodeCoverageReport;
		
		protected Optional<String> ccProgramType = Optional.absent();

		protected Optional<String> keystore = Optional.absent();

		protected Optional<String> keystorePassword = Optional.absent();

		protected Optional<String> certificate = Optional.absent();

		protected Optional<String> certificateAlias = Optional.absent();

		protected boolean passticket = false;
				
		/**
		 * Copies an existing context's settings into this builder and returns it for chaining.
		 * Context-wide extension data is merged into the current builder, and each component's
		 * extension data is merged into that component's existing builder or added as a new one.
		 * Component ids are added with putAll, so ids already in the builder survive unless the
		 * context has the same key. Scalar and Optional fields are overwritten outright; mockups
		 * and job definitions are left as they are.
		 */
		public U fromContext(IContext context) {	
			extensionDataBuilder.fromExisting(context.getExtensionData());
			Map<String, ExtensionData> extensionDatas = context.getComponentExtensionDatas();
			for (Entry<String, ExtensionData> e : extensionDatas.entrySet()){
				if (componentExtensionDataBuilderMap.containsKey(e.getKey())){
					componentExtensionDataBuilderMap.get(e.getKey()).fromExisting(e.getValue());
				} else {
					addExtensionData(e.getKey(), e.getValue());
				}
			}
			// Each list replaces whatever this builder held for that component, and setReferences
			// copies it, so later changes to the context's lists do not reach this builder.
			for (Entry<String, List<IReference>> e: context.getComponentReferences().entrySet()) {
				setReferences(e.getKey(), e.getValue()); 
			}
			for (Entry<String, List<IReference>> e: context.getComponentPreReferences().entrySet()) {
				setPreReferences(e.getKey(), e.getValue()); 
			}
			componentIdsMap.putAll(context.getComponentIds());
			logger = context.getLogger();
			logLevel = context.getLogLevel();
			userid = context.getUserId();			
			// An empty password from the context becomes absent rather than a present empty
			// string.
			password = Optional.fromNullable(Strings.emptyToNull(context.getPassword()));
			environment = context.getEnvironment();
			path = context.getPath();
			remote = context.isRemote();
			timeout = context.getTimeout();
			readTimeout = context.getReadTimeout();
			useSimulations = context.isUseSimulations();
			debuggerType = context.getDebuggerType();
			codeCoverageIP = context.getCodeCoverageIP();
			codeCoverageLevel = context.getCodeCoverageLevel();
			codeCoveragePort = context.getCodeCoveragePort();
			codeCoverageTag = context.getCodeCoverageTag();
			codeCoverageAccessType = context.getCodeCoverageAccessType();
			jobInfoInterval = context.getJobInfoInterval();
			uploadResult = context.isUploadResult();
			repositoryId = context.getRepositoryId();
			// Rebuilds the keyed map from the context's list; the key format matches
			// setUserIdPassword, so a later call for the same user and endpoint overwrites these
			// entries.
			for (EndpointCredentials v: context.getEndpointCredentials()) {
				endpointCredentials.put(v.getUserId() + "#" + v.getEndpointUri(), v);	
			}
			accountInfo = context.getAccountInfo();
			datasetHQL = context.getDatasetHQL();
			ccRepository = context.getCCRepository();
			ccSystem = context.getCCSystem();
			ccTestID = context.getCCTestID();
			resetCodeCoverage = context.isResetCodeCoverage();
			useRepository = context.isUseRepository();
			skeletonDirectoryPath = context.getSkeletonDirectoryPath();
			cli = context.isCLI();
			// The switches come from the source context in command-line mode or when there is no
			// Eclipse preferences service, as in a plain JVM; otherwise workbench preferences
			// decide.
			if (cli || Platform.getPreferencesService() == null){
				noReport = context.isNoReport();
				noResult = context.isNoResult();
				noJunit = context.isNoJunit();
				noSonar = context.isNoSonar();
			} else {
				// Each preference defaults to false when unset, so with no stored preferences all
				// four no* flags end up true.
				boolean createJUnit = Platform.getPreferencesService().getBoolean("com.elnetec.unittest.eclipse.common", "totaltest.create.junit", false, null); 
				boolean createReport = Platform.getPreferencesService().getBoolean("com.elnetec.unittest.eclipse.common", "totaltest.create.html", false, null);
				boolean createResult = Platform.getPreferencesService().getBoolean("com.elnetec.unittest.eclipse.common", "totaltest.create.results", false, null);
				boolean createSonar = Platform.getPreferencesService().getBoolean("com.elnetec.unittest.eclipse.common", "totaltest.create.sonar", false, null);	
				noReport = !createReport;
				noResult = !createResult;
				noJunit = !createJUnit;
				noSonar = !createSonar;
			}
			cesURL = context.getCesURL();
			cesUserId = context.getCesUserId();
			cesPassword = context.getCesPassword();
			customerid = context.getCustomerid();
			siteid = context.getSiteid();
			fileAidServiceIp = context.getFileAidServiceIp();
			fileAidServicePort = context.getFileAidServicePort();
			fileAidWorkspace = context.getFileAidWorkspace();
			showCodeCoverageReport = context.showCodeCoverageReport();
			ccProgramType = context.getCCProgramType();
			keystore = context.getKeystore();
			keystorePassword = context.getKeystorePassword();
			certificate = context.getCertificate();
			certificateAlias = context.getCertificateAlias();
			passticket = context.getPassticket();
			return (U)this;
		}
		
		public U setCodeCoverageAccessType(IEnvironment.AccessType codeCoverageAccessType) {
			this.codeCoverageAccessType = codeCoverageAccessType;
			return (U)this;
		}

		public U setRepositoryId(Optional<String> repositoryId) {
			this.repositoryId = repositoryId;
			return (U)this;
		}

		/**
		 * Null and empty ids both become absent, unlike the Optional overload, which stores its
		 * argument as is.
		 */
		public U setRepositoryId(String repositoryId) {
			this.repositoryId = Optional.fromNullable(Strings.emptyToNull(repositoryId));
			return (U)this;
		}

		public U setUploadResult(boolean uploadResult) {
			this.uploadResult = uploadResult;
			return (U)this;
		}
		
		public ExtensionData.Builder getExtensionDataBuilder(){
			return extensionDataBuilder;
		}
		
		public String getUserid(){
			return userid;
		}
		
		public Optional<String> getCCRepository(){
			return ccRepository;
		}
		
		public Optional<String> getCCSystem(){
			return ccSystem;
		}
		
		public Optional<String> getCCTestID(){
			return ccTestID;
		}
		
		public Optional<String> getAccountInfo(){
			return accountInfo;
		}
		
		public Optional<String> getDatasetHQL(){
			return datasetHQL;
		}
		
		public boolean isResetCodeCoverage() {
			return resetCodeCoverage;
		}
		
		public Optional<String> getCesURL() {
			return cesURL;
		}
		
		public Optional<String> getSiteid() {
			return siteid;
		}
		
		public Optional<String> getCustomerid() {
			return customerid;
		}

		public Optional<String> getFileAidServiceIp() {
			return fileAidServiceIp;
		}
		
		public Optional<String> getFileAidServicePort() {
			return fileAidServicePort;
		}
		
		public Optional<String> getFileAidWorkspace() {
			return fileAidWorkspace;
		}
		
		public Optional<String> getCCProgramType() {
			return ccProgramType;
		}
		
		public boolean showCodeCoverageReport() {
			return showCodeCoverageReport;
		}
		
		/**
		 * Returns the builder for one component, creating and storing an empty one on first use,
		 * so callers can add values to it directly. The name is lower-cased, so "CompA" and
		 * "compa" share one builder, and a null name throws NullPointerException.
		 */
		public ExtensionData.Builder getExtensionDataBuilder(String componentName){
			String componentNameSafe = componentName.toLowerCase();
			if (!componentExtensionDataBuilderMap.containsKey(componentNameSafe)){
				componentExtensionDataBuilderMap.put(componentNameSafe, new ExtensionData.Builder());
			}
			return componentExtensionDataBuilderMap.get(componentNameSafe);
		}
		
		/**
		 * Returns the live map, so changes made through it affect what the constructor builds.
		 */
		public Map<String, ExtensionData.Builder> getComponentExtensionDataBuilderMap(){
			return componentExtensionDataBuilderMap;			
		}
		
		public Optional<String> getRepositoryId(){
			return repositoryId;
		}
		
		public Optional<String> getKeystore(){
			return keystore;
		}

		public Optional<String> getKeystorePassword(){
			return keystorePassword;
		}

		public Optional<String> getCertificate(){
			return certificate;
		}

		public Optional<String> getCertificateAlias(){
			return certificateAlias;
		}

		public ILogger.Severity getLogLevel() {
			return logLevel;
		}



		public int getTimeout() {
			return timeout;
		}



		public IEnvironment getEnvironment() {
			return environment;
		}

		/**
		 * Adds or replaces the credentials for one user and endpoint pair;
		 * setUserIdPassword("USR1", "pw", "ep1") stores under "USR1#ep1", and a second call with
		 * the same user and endpoint replaces that entry.
		 */
		public U setUserIdPassword(String userId, String password, String endpointUri){
			endpointCredentials.put(userId+"#"+endpointUri, new EndpointCredentials(userId, password, endpointUri));
			return (U)this;
		}	
		
		public U setJobInfoInterval(int jobInfoInterval) {
			this.jobInfoInterval = jobInfoInterval;
			return (U)this;
		}
		
		
		/**
		 * Returns a live view of the id values, in the HashMap's undefined order.
		 */
		public Collection<String> getComponentIds(){
			return componentIdsMap.values();
		}
		
		/**
		 * Looks up by lower-cased name, the same form setComponentId and addComponentId store;
		 * absent when no id was set, and a null name throws NullPointerException.
		 */
		public Optional<String> getComponentId(String componentName){
			return Optional.fromNullable(componentIdsMap.get(componentName.toLowerCase()));
		}
		
		/**
		 * Same effect as addComponentId, but does not return the builder for chaining.
		 */
		public void setComponentId(String componentName, String componentId){
			componentIdsMap.put(componentName.toLowerCase(), componentId); 
		}
		
		public U setDebuggerType(DebugType debuggerType) {
			this.debuggerType = debuggerType;
			return (U)this;
		}	


		/**
		 * The key must be non-empty and the value non-null, otherwise IllegalArgumentException or
		 * NullPointerException is thrown. The key is lower-cased before storing, so "Mode" and
		 * "MODE" address the same entry.
		 */
		public U addExtensionData(String key, String value){
			Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be null or empty");
			Preconditions.checkNotNull(value, "Value cannot be null");
			extensionDataBuilder.addValue(key.toLowerCase(), value);
			return (U)this;
		}
		
		/**
		 * Unlike the single-value overload, this one does not check the value list itself.
		 */
		public U addExtensionData(String key, List<String> values){
			Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be null or empty");
			extensionDataBuilder.addValue(key.toLowerCase(), values);
			return (U)this;
		}
		
		/**
		 * Adds a list value to one component, creating that component's builder on first use; both
		 * names must be non-empty and are lower-cased.
		 */
		public U addExtensionData(String acomponentName, String akey, List<String> values){
			Preconditions.checkArgument(!Strings.isNullOrEmpty(akey), "key cannot be null or empty");
			Preconditions.checkArgument(!Strings.isNullOrEmpty(acomponentName), "componentName cannot be null or empty");
			String key = akey.toLowerCase();
			String componentName = acomponentName.toLowerCase();
			if (!componentExtensionDataBuilderMap.containsKey(componentName)){
				componentExtensionDataBuilderMap.put(componentName, ExtensionData.createBuilder());
			} 
			componentExtensionDataBuilderMap.get(componentName).addValue(key, values);
			return (U)this;
		}

		/**
		 * Copies each key that has a list value into the context-wide builder. Keys are used as
		 * the data holds them, without lower-casing, and keys whose list value is absent are
		 * skipped.
		 */
		public U addExtensionData(ExtensionData data){
			for (String key : data.getKeyNames()){
				Optional<List<String>> value = data.getListValue(key);
				if (value.isPresent()) extensionDataBuilder.addValue(key, value.get());
			}
			return (U)this;
		}
		
		public boolean isRemote() {
			return remote;
		}
		
		public boolean isUseRepository() {
			return useRepository;
		}
			
		public Optional<String> getSkeletonDirectoryPath() {
			return skeletonDirectoryPath;
		}

		/**
		 * When the component already has a builder, the data is merged key by key through the list
		 * overload, which lower-cases each key; otherwise a new builder is seeded from the whole
		 * data in one step.
		 */
		public U addExtensionData(String acomponentName, ExtensionData data){
			Preconditions.checkArgument(!Strings.isNullOrEmpty(acomponentName), "componentName cannot be null or empty");
			String componentName = acomponentName.toLowerCase();
			if (componentExtensionDataBuilderMap.containsKey(componentName)){
				for (String key : data.getKeyNames()){
					if (data.getListValue(key).isPresent()) addExtensionData(componentName, key, data.getListValue(key).get());
				}
			} else {
				componentExtensionDataBuilderMap.put(componentName, ExtensionData.createBuilder().fromExisting(data));
			}
			return (U)this;
		}
		
		/**
		 * Replaces the component's references with a copy of the list. The name is kept as passed,
		 * so names that differ only by case stay separate entries until the constructor folds
		 * them.
		 */
		public U setReferences(String acomponentName, List<IReference> references){
			componentReferencesMap.put(acomponentName, Lists.newArrayList(references));
			return (U)this;
		}
		
		public U setPreReferences(String acomponentName, List<IReference> references){
			componentPreReferencesMap.put(acomponentName, Lists.newArrayList(references));
			return (U)this;
		}
		
		public U addComponentId(String acomponentName, String componentId){
			componentIdsMap.put(acomponentName.toLowerCase(), componentId);
			return (U)this;
		}
		
		/**
		 * Appends one reference, creating the list on first use; the name is not lower-cased here.
		 */
		public U addReference(String acomponentName, IReference data){
			if (!componentReferencesMap.containsKey(acomponentName)){
				componentReferencesMap.put(acomponentName, new ArrayList<IReference>());
			}
			componentReferencesMap.get(acomponentName).add(data);
			return (U)this;
		}
		
		public U addPreReference(String acomponentName, IReference data){
			if (!componentPreReferencesMap.containsKey(acomponentName)){
				componentPreReferencesMap.put(acomponentName, new ArrayList<IReference>());
			}
			componentPreReferencesMap.get(acomponentName).add(data);
			return (U)this;
		}
		
		/**
		 * Returns the stored list, creating and storing an empty one when it is missing, so adding
		 * to the returned list changes the builder.
		 */
		public List<IReference> getReferences(String acomponentName){
			if (!componentReferencesMap.containsKey(acomponentName)){
				componentReferencesMap.put(acomponentName, new ArrayList<IReference>());
			}
			return componentReferencesMap.get(acomponentName);			
		}
		
		public List<IReference> getPreReferences(String acomponentName){
			if (!componentPreReferencesMap.containsKey(acomponentName)){
				componentPreReferencesMap.put(acomponentName, new ArrayList<IReference>());
			}
			return componentPreReferencesMap.get(acomponentName);			
		}

		public U setRemote(boolean remote) {
			this.remote = remote;
			return (U)this;
		}

		public U setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
			return (U)this;
		}
		
		public U setUseSimulations(boolean useSimulations) {
			this.useSimulations = useSimulations;
			return (U)this;
		}

		public U setUserId(String userId) {
			this.userid = userId;
			return (U)this;
		}


		/**
		 * Stores the Optional as given; the String overload wraps null as absent but keeps an
		 * empty string as present.
		 */
		public U setPassword(Optional<String> password) {
			this.password = password;
			return (U)this;
		}

		public U setPassword(String password) {
			this.password = Optional.fromNullable(password);
			return (U)this;
		}
		
		/**
		 * Null and empty strings both become absent, as in the other String setters that use
		 * emptyToNull.
		 */
		public U setAccountInfo(String accountInfo) {
			this.accountInfo = Optional.fromNullable(Strings.emptyToNull(accountInfo));
			return (U)this;
		}	
		public U setDatasetHQL(String datasetHQL) {
			this.datasetHQL = Optional.fromNullable(Strings.emptyToNull(datasetHQL));
			return (U)this;
		}
		
		public U setCCRepository(String ccRepository) {
			this.ccRepository = Optional.fromNullable(Strings.emptyToNull(ccRepository));
			return (U)this;
		}
		
		public U setCCSystem(String ccSystem) {
			this.ccSystem = Optional.fromNullable(Strings.emptyToNull(ccSystem));
			return (U)this;
		}
		
		public U setCCTestID(String ccTestID) {
			this.ccTestID = Optional.fromNullable(Strings.emptyToNull(ccTestID));
			return (U)this;
		}
		
		public U setresetCodeCoverage(boolean resetCodeCoverage) {
			this.resetCodeCoverage = resetCodeCoverage;
			return (U)this;
		}
		
		public U setSkeletonDirectoryPath(String path) {
			this.skeletonDirectoryPath = Optional.fromNullable(Strings.emptyToNull(path));
			return (U)this;
		}
		
		public U setTimeout(int timeout) {
			this.timeout = timeout;
			return (U)this;
		}
		
		public U setEnvironment(IEnvironment environment){
			this.environment = environment;
			return (U)this;
		}

		public U setLogger(ILogger logger) {	
			this.logger = logger;			
			return (U)this;
		}

		public U setLogLevel(ILogger.Severity severity) {		
			this.logLevel = severity;			
			return (U)this;
		}
		
		/**
		 * Optional.of rejects null, so a null path throws NullPointerException.
		 */
		public U setPath(IPath path){
			this.path = Optional.of(path);
			return (U)this;
		}
		
		public U addMockup(String mockupId, ISimulation simulation) {
			mockupsMap.put(mockupId, simulation);
			return (U)this;
		}

		public U addJobDefinition(JobDefinition jobDefinition){
			jobDefinitionsMap.put(jobDefinition.getId(), jobDefinition);
			return (U)this;
		}

		/** Takes over the mockups and job definitions that another builder holds. */
		public U addMockupsAndJobDefinitions(Builder<?, ?> other){
			// putAll lets the other builder's entries win on matching ids; the other builder
			// itself is left unchanged.
			mockupsMap.putAll(other.mockupsMap);
			jobDefinitionsMap.putAll(other.jobDefinitionsMap);
			return (U)this;
		}
		
		
		/**
		 * A null or empty address becomes absent.
		 */
		public  U setCodeCoverageIP(String codeCoverageIP){
			this.codeCoverageIP = Optional.fromNullable(Strings.emptyToNull(codeCoverageIP));
			return (U)this;
		}
		
		public  U setCodeCoverageLevel(CCLevelType level){
			this.codeCoverageLevel = level;
			return (U)this;
		}
		
		public  U setCodeCoveragePort(int port){
			this.codeCoveragePort = port;
			return (U)this;
		}
		
		public  U setCodeCoverageTag(String tag){
			this.codeCoverageTag = tag;
			return (U)this;
		}	
		
		public  U setUseRepository(boolean useRepository) {
			this.useRepository = useRepository;
			return (U)this;
		}
		
		public U setNoReport(boolean noReport) {
			this.noReport = noReport;
			return (U)this;
		}

		public U setNoResult(boolean noResult) {
			this.noResult = noResult;
			return (U)this;
		}

		public U setNoJunit(boolean noJunit) {
			this.noJunit = noJunit;
			return (U)this;
		}

		public U setNoSonar(boolean noSonar) {
			this.noSonar = noSonar;
			return (U)this;
		}

		public U setCli(boolean cli) {
			this.cli = cli;
			return (U)this;
		}
		public U setPassticket(boolean passticket) {
			this.passticket = passticket;
			return (U)this;
		}

		
		public U setCesURL(Optional<String> cesURL) {
			this.cesURL = cesURL;
			return (U)this;
		}

		public U setCESUserId(Optional<String> cesUserId) {
			this.cesUserId = cesUserId;
			return (U)this;
		}

		public U setCESPassword(Optional<String> cesPassword) {
			this.cesPassword = cesPassword;
			return (U)this;
		}

		public U setSiteid(Optional<String> siteid) {
			this.siteid = siteid;
			return (U)this;
		}
		
		public U setCustomerid(Optional<String> customerid) {
			this.customerid = customerid;
			return (U)this;
		}		

		public U setFileAidServiceIp(Optional<String> fileAidServiceIp) {
			this.fileAidServiceIp = fileAidServiceIp;
			return (U)this;
		}

		public U setFileAidServicePort(Optional<String> fileAidServicePort) {
			this.fileAidServicePort = fileAidServicePort;
			return (U)this;
		}

		public U setFileAidWorkspace(Optional<String> fileAidWorkspace) {
			this.fileAidWorkspace = fileAidWorkspace;
			return (U)this;
		}

		public U setCCProgramType(String ccProgramType) {
			this.ccProgramType = Optional.fromNullable(Strings.emptyToNull(ccProgramType));
			return (U)this;
		}

		/**
		 * Null becomes absent but an empty string stays present, and presence alone counts for
		 * getAuthenticationType in the built context.
		 */
		public U setKeystore(String keystore) {
			this.keystore = Optional.fromNullable(keystore);
			return (U)this;
		}

		public U setKeystorePassword(String keystorePassword) {
			this.keystorePassword = Optional.fromNullable(keystorePassword);
			return (U)this;
		}

		public U setCertificate(String certificate) {
			this.certificate = Optional.fromNullable(certificate);
			return (U)this;
		}

		public U setCertificateAlias(String certificateAlias) {
			this.certificateAlias = Optional.fromNullable(certificateAlias);
			return (U)this;
		}

		public U setshowCodeCoverageReport(boolean showCodeCoverageReport) {
			this.showCodeCoverageReport = showCodeCoverageReport;
			return (U)this;
		}

		public boolean isUseSimulations() {
			return useSimulations;
		}
		
		public IContext.DebugType getDebuggerType() {
			return debuggerType;
		}	
		
		public Optional<String> getCodeCoverageIP(){
			return codeCoverageIP;
		}
		
		public int getCodeCoveragePort(){
			return codeCoveragePort;
		}

		public boolean isUploadResult() {
			return uploadResult;
		}
		
		public boolean isNoReport() {
			return noReport;
		}

		public boolean isNoResult() {
			return noResult;
		}

		public boolean isNoJunit() {
			return noJunit;
		}
		
		public boolean isNoSonar() {
			return noSonar;
		}

		public boolean iscli() {
			return cli;
		}
		public boolean getPassticket() {
			return passticket;
		}

		/**
		 * Validates before building. The environment must be set, and when includeUserIdPassword
		 * is true the user id must be non-null; a violation throws NullPointerException. It also
		 * fills in a logger when none was set, so it has to run before the constructor copies
		 * builder.logger.
		 */
		protected void checkParameters(boolean includeUserIdPassword){
			Preconditions.checkNotNull(environment, "Environment cannot be null");
			if (includeUserIdPassword) {
				Preconditions.checkNotNull(userid, "Userid cannot be null");
				Preconditions.checkNotNull(password, "Password cannot be null");
			}
			if (logger == null){
				if (path.isPresent()){
					// Logs to a file beside the path, with the extension replaced by log, e.g. a.b
					// becomes a.log.
					logger = new DefaultLogger(path.get().removeFileExtension().addFileExtension("log").toFile(), logLevel); 
				} else {
					logger = new DefaultLogger(logLevel);
				}	
			}

		}

		/**
		 * Subclasses create the concrete context here; the AbstractContext constructor reads this
		 * builder's fields, so all settings must be made before this call.
		 */
		public abstract T build();

	}	
	
	/**
	 * Per-component extension data keyed by lower-cased component name, filled in the constructor.
	 */
	protected Map<String, ExtensionData> componentExtensionDataMap = new HashMap<String, ExtensionData>();

	protected final boolean remote;

	protected final IEnvironment environment;

	protected final ILogger logger;

	protected final Optional<IPath> path;

	protected final ILogger.Severity logLevel;

	protected String userid;

	protected Optional<String> password = Optional.absent();
	
	protected final ExtensionData extensionData;

	protected final int timeout;

	protected int readTimeout;

	protected int jobInfoInterval;

	protected boolean useSimulations;

	protected Map<String, List<IReference>> componentReferencesMap = new HashMap<String, List<IReference>>();

	protected Map<String, List<IReference>> componentPreReferencesMap = new HashMap<String, List<IReference>>();

	protected Map<String, String> componentIdsMap = new HashMap<String, String>();

	protected Map<String, ISimulation> mockupsMap = new HashMap<String, ISimulation>();

	protected Map<String, JobDefinition> jobDefinitionsMap = new HashMap<String, JobDefinition>();

	protected boolean storeHistory;

	protected IContext.DebugType debuggerType;

	protected String codeCoverageTag;

	protected IEnvironment.AccessType codeCoverageAccessType;
	
	protected CCLevelType codeCoverageLevel = CCLevelType.LINE;
	
	protected Optional<String> codeCoverageIP;
	
	protected int codeCoveragePort;

	/**
	 * A random UUID assigned when the context is constructed.
	 */
	protected String executionId;

	/**
	 * List form of the builder's credential map, searched in order by getPassword(userId,
	 * endpointUri).
	 */
	protected List<EndpointCredentials> endpointCredentials = new ArrayList<EndpointCredentials>();

	protected boolean uploadResult;

	private final Optional<String> repositoryId;
	
	protected Optional<String> accountInfo;
	
	protected Optional<String> datasetHQL;
	
	protected Optional<String> ccRepository;
	
	protected Optional<String> ccSystem;

	protected Optional<String> ccTestID;

	protected boolean resetCodeCoverage;
	
	protected boolean useRepository;
	
	protected Optional<String> skeletonDirectoryPath;	
	
	protected boolean noReport;

	protected boolean noResult;

	protected boolean noJunit;
	
	protected boolean noSonar;

	protected boolean cli;
	
	protected Optional<String> cesURL = Optional.absent();

	protected Optional<String> cesUserId = Optional.absent();

	protected Optional<String> cesPassword = Optional.absent();

	protected Optional<String> siteid = Optional.absent();
	
	protected Optional<String> customerid = Optional.absent();	

	protected Optional<String> fileAidServiceIp = Optional.absent();
	
	protected Optional<String> fileAidServicePort = Optional.absent();
	
	protected Optional<String> fileAidWorkspace = Optional.absent();
	
	protected Optional<String> ccProgramType;

	protected boolean showCodeCoverageReport;
	
	protected Optional<String> keystore;

	protected Optional<String> keystorePassword;

	protected Optional<String> certificate;

	protected Optional<String> certificateAlias;

	protected boolean passticket;
	
	

	/**
	 * Reads the builder's settings without changing the builder.
	 */
	protected AbstractContext(Builder<?,?> builder) {
		remote = builder.remote;
		environment = builder.environment;
		// Builds the builder's extension data into an ExtensionData value for this context.
		extensionData = builder.extensionDataBuilder.build();
		// Keys are lower-cased again here, which matters for references and pre-references, whose
		// builder keys keep their case. If two keys fold to the same name, whichever one the
		// HashMap iterates last wins.
		for (Entry<String, ExtensionData.Builder> e : builder.componentExtensionDataBuilderMap.entrySet()){
			componentExtensionDataMap.put(e.getKey().toLowerCase(), e.getValue().build());
		} 
		// The reference lists go into the context as the same list objects the builder holds; they
		// are not copied.
		for (Entry<String, List<IReference>> e : builder.componentReferencesMap.entrySet()){
			componentReferencesMap.put(e.getKey().toLowerCase(), e.getValue());
		}
		for (Entry<String, List<IReference>> e : builder.componentPreReferencesMap.entrySet()){
			componentPreReferencesMap.put(e.getKey().toLowerCase(), e.getValue());
		}
		for (Entry<String, String> e : builder.componentIdsMap.entrySet()){
			componentIdsMap.put(e.getKey().toLowerCase(), e.getValue());
		}		
		// Null unless setLogger, fromContext or checkParameters assigned one first.
		logger = builder.logger;
		path = builder.path;
		logLevel = builder.logLevel;
		userid = builder.userid;
		password = builder.password;
		accountInfo = builder.accountInfo;
		datasetHQL = builder.datasetHQL;
		timeout = builder.timeout;
		readTimeout = builder.readTimeout;
		jobInfoInterval = builder.jobInfoInterval;
		useSimulations = builder.useSimulations;

		// Copied into the context's own maps, so entries added to the builder's maps later do not
		// appear here.
		mockupsMap.putAll(builder.mockupsMap);
		jobDefinitionsMap.putAll(builder.jobDefinitionsMap);
		
		debuggerType = builder.debuggerType;
		codeCoverageIP = builder.codeCoverageIP;
		codeCoverageLevel = builder.codeCoverageLevel;
		codeCoveragePort = builder.codeCoveragePort;
		codeCoverageTag = builder.codeCoverageTag;
		codeCoverageAccessType = builder.codeCoverageAccessType;
		// Each construction generates a fresh id, so two contexts built from the same builder or
		// through fromContext never share one.
		executionId = UUID.randomUUID().toString();
		// The list order follows the builder map's iteration order, not the order the credentials
		// were added.
		endpointCredentials.addAll(builder.endpointCredentials.values());
		uploadResult =builder.uploadResult;
		repositoryId =builder.repositoryId;
		ccRepository = builder.ccRepository;
		ccSystem = builder.ccSystem;
		ccTestID = builder.ccTestID;
		resetCodeCoverage = builder.resetCodeCoverage;
		useRepository = builder.useRepository;	
		skeletonDirectoryPath = builder.skeletonDirectoryPath;
		cli = builder.cli;
		// Repeats the preference check made in fromContext, so in workbench mode the preferences
		// override any no* values set on the builder.
		if (cli || Platform.getPreferencesService() == null){
			noReport = builder.noReport;
			noResult = builder.noResult;
			noJunit = builder.noJunit;
			noSonar = builder.noSonar;
		} else {
			boolean createJUnit = Platform.getPreferencesService().getBoolean("com.elnetec.unittest.eclipse.common", "totaltest.create.junit", false, null); 
			boolean createReport = Platform.getPreferencesService().getBoolean("com.elnetec.unittest.eclipse.common", "totaltest.create.html", false, null);
			boolean createResult = Platform.getPreferencesService().getBoolean("com.elnetec.unittest.eclipse.common", "totaltest.create.results", false, null);	
			boolean createSonar = Platform.getPreferencesService().getBoolean("com.elnetec.unittest.eclipse.common", "totaltest.create.sonar", false, null);	
			noReport = !createReport;
			noResult = !createResult;
			noJunit = !createJUnit;
			noSonar = !createSonar;
		}
		cesURL = builder.cesURL;
		cesUserId = builder.cesUserId;
		cesPassword = builder.cesPassword;
		siteid = builder.siteid;
		customerid = builder.customerid;	
		fileAidServiceIp = builder.fileAidServiceIp;
		fileAidServicePort = builder.fileAidServicePort;
		fileAidWorkspace = builder.fileAidWorkspace;
		ccProgramType = builder.ccProgramType;
		showCodeCoverageReport = builder.showCodeCoverageReport;
		keystore = builder.keystore;
		keystorePassword = builder.keystorePassword;
		certificate = builder.certificate;
		certificateAlias = builder.certificateAlias;
		passticket = builder.getPassticket();
		

	}	

	@Override
	public Optional<String> getRepositoryId(){
		return repositoryId;
	}
	
	@Override
	public int getJobInfoInterval() {
		return jobInfoInterval;
	}

	public DebugType getDebuggerType() {
		return debuggerType;
	}
	
	public Optional<String> getCodeCoverageIP(){
		return codeCoverageIP;
	}
	
	public CCLevelType getCodeCoverageLevel(){
		return codeCoverageLevel;
	}
	
	public int getCodeCoveragePort(){
		return codeCoveragePort;
	}
	
	public String getCodeCoverageTag(){
		return codeCoverageTag;
	}



	@Override
	public boolean isRemote() {	
		return remote;
	}

	@Override
	public ILogger.Severity getLogLevel() {		
		return logLevel;
	}

	@Override
	public IEnvironment getEnvironment() {
		return environment;
	}

	@Override
	public ILogger getLogger() {	
		return logger;
	}

	@Override
	public ExtensionData getExtensionData() {	
		return extensionData;
	} 

	@Override
	public int getReadTimeout() {
		return readTimeout;
	}

	@Override
	public Optional<ExtensionData> getExtensionData(String componentName){
		// Lower-cases the name to match the constructor's keys; a null name throws
		// NullPointerException.
		return Optional.fromNullable(componentExtensionDataMap.get(componentName.toLowerCase()));
	}
	
	/**
	 * Read-only view of the map; the ExtensionData values are returned as stored.
	 */
	public Map<String, ExtensionData> getComponentExtensionDatas(){
		return Collections.unmodifiableMap(componentExtensionDataMap);		
	}
	
	/**
	 * Returns the live map, so callers can change the context's references through it.
	 */
	public Map<String, List<IReference>> getComponentReferences(){
		return componentReferencesMap;
	}
	
	public Map<String, List<IReference>> getComponentPreReferences(){
		return componentPreReferencesMap;
	}
	
	public List<IReference> getComponentReferences(String componentName){
		String safeComponentName = componentName.toLowerCase();
		// A component with no entry gets an immutable empty list rather than null.
		return componentReferencesMap.containsKey(safeComponentName) ? componentReferencesMap.get(safeComponentName) : Collections.<IReference>emptyList();
	}
	
	public List<IReference> getComponentPreReferences(String componentName){
		String safeComponentName = componentName.toLowerCase();
		return componentPreReferencesMap.containsKey(safeComponentName) ? componentPreReferencesMap.get(safeComponentName) : Collections.<IReference>emptyList();
	}
	
	@Override
	public Optional<ISimulation> getMockup(String mockupId) {
		// Mockup ids match exactly, without the case folding applied to component names.
		return Optional.fromNullable(mockupsMap.get(mockupId));
	}
	
	@Override
	public Optional<JobDefinition> getJobDefinition(String jobDefinitionId) {
		return Optional.fromNullable(jobDefinitionsMap.get(jobDefinitionId));
	}

	@Override
	public Optional<IPath> getPath() {
		return path;
	}

	@Override
	public String getUserId() {
		return userid;
	}

	@Override
	public String getPassword() {	
		// Returns null, not an empty string, when no password is present; fromContext turns that
		// null back into absent.
		if (password.isPresent()) return password.get();
		else return null;
	}

	@Override
	public Optional<String> getAccountInfo() {
		return accountInfo;
	}	
	
	@Override
	public Optional<String> getDatasetHQL() {
		return datasetHQL;
	}
	
	@Override
	public Optional<String> getCCRepository() {
		return ccRepository;
	}
	
	@Override
	public Optional<String> getCCSystem() {
		return ccSystem;
	}
	
	@Override
	public Optional<String> getCCTestID() {
		return ccTestID;
	}	

	@Override
	public boolean isResetCodeCoverage() {
		return resetCodeCoverage;
	}
	
	
	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public boolean isUseSimulations() {
		return useSimulations;
	}

	@Override
	public Map<String, String> getComponentIds() {
		// Returns the context's own map, not a copy.
		return componentIdsMap;
	}

	@Override
	public Optional<String> getComponentId(String componenName) {	
		return Optional.fromNullable(componentIdsMap.get(componenName.toLowerCase()));
	}
	
	public String getExecutionId(){
		return executionId;
	}

	@Override
	public String getPassword(String userId, String endpointUri) {
		// Linear scan that returns the password of the first credential whose user id and endpoint
		// both equal the arguments, case-sensitively; returns null when none matches.
		for (EndpointCredentials v : endpointCredentials){
			if (v.getUserId().equals(userId) && v.getEndpointUri().equals(endpointUri)) return v.getPassword();
		}
		return null;

	}

	@Override
	public List<EndpointCredentials> getEndpointCredentials() {
		return endpointCredentials;
	}


	@Override
	public boolean isUploadResult() {
		return uploadResult;
	}

	@Override
	public IEnvironment.AccessType getCodeCoverageAccessType() {
		return codeCoverageAccessType;
	}
	
	@Override
	public boolean isUseRepository() {
		return useRepository;
	}

	@Override
	public Optional<String> getSkeletonDirectoryPath() {
		return skeletonDirectoryPath;
	}
	
	public boolean isNoReport(){
		return noReport;
	}
	
	
	public boolean isNoResult(){
		return noResult;
	}
	
	
	public boolean isNoJunit(){
		return noJunit;
	}
	
	public boolean isNoSonar(){
		return noSonar;
	}
	
	public boolean isCLI(){
		return cli;
	}

	@Override
	public Optional<String> getCesURL() {
		return cesURL;
	}

	@Override
	public Optional<String> getCesUserId() {
		return cesUserId;
	}

	@Override
	public Optional<String> getCesPassword() {
		return cesPassword;
	}

	@Override
	public Optional<String> getSiteid() {
		return siteid;
	}

	@Override
	public Optional<String> getCustomerid() {
		return customerid;
	}

	@Override
	public Optional<String> getFileAidServiceIp() {
		return fileAidServiceIp;
	}
	
	@Override
	public Optional<String> getFileAidServicePort() {
		return fileAidServicePort;
	}
	
	@Override
	public Optional<String> getFileAidWorkspace() {
		return fileAidWorkspace;
	}
	
	@Override
	public Optional<String> getCCProgramType() {
		return ccProgramType;
	}
	
	@Override
	public boolean showCodeCoverageReport() {
		return showCodeCoverageReport;
	}
	
	@Override
	public Optional<String> getKeystore() {
		return keystore;
	}

	@Override
	public Optional<String> getKeystorePassword() {
		return keystorePassword;
	}
	
	@Override
	public Optional<String> getCertificate() {
		return certificate;
	}

	@Override
	public Optional<String> getCertificateAlias() {
		return certificateAlias;
	}

	@Override
	public boolean getPassticket() {
		return passticket;
	}

	@Override
	public AuthenticationType getAuthenticationType() {
		// Certificate or keystore settings take precedence, so with a keystore set and passticket
		// true the result is still SMARTCARD. Passticket comes next, and USERID_PASSWORD applies
		// only when none of the three is set; the certificate alias and keystore password play no
		// part.
		if (certificate.isPresent() || keystore.isPresent())
			return AuthenticationType.SMARTCARD;
		
		if (this.passticket)
			return AuthenticationType.PASSTICKET;
		
		return AuthenticationType.USERID_PASSWORD;
	}
}
