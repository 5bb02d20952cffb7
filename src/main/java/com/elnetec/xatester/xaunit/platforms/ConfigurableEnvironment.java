package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataConformingException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.google.common.base.Optional;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Default implementation of the {@link FTPProcessEnvironment} abstract class
 * 
 */
public abstract class ConfigurableEnvironment extends FTPProcessEnvironment {
	private String ipAddress;
	protected String databaseName;
	private int port, ftpPort, mqPort;
	private String userHomeRoot;
	protected String databaseDriver, databaseURL;
	protected SocketType socketType;
	protected FTPType ftpType = FTPType.FTP;
	protected MQProviderType mqType = MQProviderType.WMQ;
	

	/**
	 * Constructor
	 */
	public ConfigurableEnvironment() {
		// "NoId" is a placeholder until initialise sets the real id through setId.
		super("NoId");
	}
	
	@Override
	public IComponentResponse doExecuteComponent(final IExecutionContext context, final IComponent component, final MComponentData metaData,
			final IDataContainer resolvedData, final IProgressMonitor pmonitor) throws CommunicationException,
			ComponentMetadataConformingException, InvalidContextDataException, InterruptedException {
		
		// This needs the environment type to be set first, usually by initialise. If it is still
		// null, a NullPointerException is thrown here.
		if (EnvironmentType.ISeriesEnvironmentType.getId().equals(this.getEnvironmentType().getId())) {
			// An iSeries run always reports program exit 0.
			return ComponentResponse.createWithDataContainer(
					ISeriesEnvironmentHelper.executeISeries(getServerAddress(), getCodepage(), context, component, metaData, resolvedData, getLabel(), pmonitor), 0);
		}
		
		return super.doExecuteComponent(context, component, metaData, resolvedData, pmonitor);
	}

	/**
	 * Calculates a database URL from the specified <code>databaseURL</code>. If the specified <code>database</code> is not already in the URL then it
	 * is added.
	 * 
	 * @param databaseURL the base URL, e.g. jdbc:derby://dbserver.example/
	 * @param database the database name, e.g. testdb
	 * @return the resulting URL
	 */
	protected String calculateUrl(final String databaseURL, final String database) {
		String url = databaseURL;
		// This is a plain substring test. A database name that already appears anywhere in the
		// URL, even inside the host name, leaves the URL unchanged.
		if (databaseURL.indexOf(database) == -1) {
			if (databaseURL.endsWith("/")) {
				url = databaseURL + database;
			} else {
				// The placeholder is checked only when the URL does not end with a slash.
				if (databaseURL.contains("${database}")) {
					url = StringUtils.replace(databaseURL, "${database}", database);	
				} else {
					url = databaseURL + "/" + database;
				}
			}
		}
		
		return url;
	}

	/**
	 * Configures this environment
	 * 
	 * @param id the id
	 * @param label the label
	 * @param ipAddress the ip address
	 * @param port the port
	 * @param ftpPort the ftp port
	 * @param mqPort the mq port
	 * @param socketType the socket type
	 * @param ftpType the {@link FTPType}
	 * @param mqType the {@link MQProviderType}
	 * @param userHomeRoot the user home root
	 * @param environmentType the environment type
	 * @param databaseName the name of the database
	 * @param databaseDriver the database driver class name
	 * @param databaseURL the database url
	 * @param os the OS type
	 * @param dataValues the data values
	 */
	public void initialise(final String id, final String label, final String ipAddress, final int port, final int ftpPort, final int mqPort,
			final SocketType socketType, final FTPType ftpType, final MQProviderType mqType, final String userHomeRoot,
			IEnvironmentType environmentType, final String databaseName, final String databaseDriver, final String databaseURL, final OSType os,
			final Map<String, List<String>> dataValues) {
		setId(id);
		setLabel(label);
		setEnvironmentType(environmentType);
		setOs(os);
		this.ftpType = ftpType;
		this.mqType = mqType;
		this.ipAddress = ipAddress;
		this.databaseName = databaseName;
		this.port = port;
		this.ftpPort = ftpPort;
		this.mqPort = mqPort;
		this.socketType = socketType;
		this.userHomeRoot = userHomeRoot;
		this.databaseDriver = databaseDriver;
		this.databaseURL = databaseURL;

		// Entries are merged into the existing map, not replacing it. Calling this again keeps
		// keys from earlier calls unless they are overwritten.
		this.dataValues.putAll(dataValues);
	}

	@Override
	public SocketType getServerSocketType() {
		return socketType;
	}
	
	@Override
	public int getFTPPort() {
		return ftpPort;
	}
	
	@Override
	public int getMQPort() {
		return mqPort;
	}

	@Override
	public FTPType getFTPType() {
		return ftpType;
	}

	@Override
	public MQProviderType getMQProviderType() {
		return mqType;
	}

	@Override
	public int getServerSocketPort() {
		return port;
	}

	@Override
	public String getServerAddress() {
		return ipAddress;
	}

	@Override
	public Optional<String> getUserHomePath(final String userid) {
		// The user id is lowercased before it is added to the path. Throws if userHomeRoot or
		// userid is null.
		return Optional.of(new Path(userHomeRoot).append(userid.toLowerCase()).toString());
	}

	@Override
	public String getDefaultDatabase() {
		return databaseName;
	}

	@Override
	public String getDriverName() {
		return databaseDriver;
	}

	@Override
	public String getDriverURL() {
		return databaseURL;
	}

	@Override
	public Connection getDatabaseConnection(final String database, final String userId, final String password) throws Exception {
		// This loads and instantiates the driver class, so DriverManager can find it. The instance
		// itself is not used.
		Class.forName(databaseDriver).newInstance();
		// The URL is calculated from the stored databaseURL and the database argument.
		final String url = calculateUrl(databaseURL, database);
		if (requiresClientCertificate(url)) {
			// using a client certificate, no id or password needed
			return DriverManager.getConnection(url);
		} else {
			return DriverManager.getConnection(url, userId, password);
		}
	}
	
	/**
	 * Returns true if the specified URL indicates a client certificate is needed, false otherwise
	 * 
	 * @param url the URL
	 * @return true if the specified URL indicates a client certificate is needed, false otherwise
	 */
	public static boolean requiresClientCertificate(final String url) {
		// Spaces are removed and case is lowered, so both "securityMechanism = 18" and
		// "SECURITYMECHANISM=18" match.
		final String conn = StringUtils.remove(url.toLowerCase(), ' ');
		return conn.contains("securitymechanism=18");
	}
}
