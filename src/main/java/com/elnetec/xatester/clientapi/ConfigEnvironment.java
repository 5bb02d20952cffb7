/*
 * Adapts a stored Connection, optionally paired with an Environment, into a
 * ConfigurableEnvironment. Each constructor copies codepage, encoding and, when an FTP service
 * account is configured, the host credentials, then passes address, ports, transport types,
 * database settings and OS to initialise. Most overridden getters read straight from the
 * connection on each call rather than from copied state. Database connections load the JDBC driver
 * through a class loader built lazily from jars in the directory named by the TTT_DB_DRIVERS_PATH
 * environment variable, falling back to this class's own loader.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;
import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.elnetec.xatester.xaunit.platforms.ConfigurableEnvironment;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.jobs.IJESStrategy;
import com.elnetec.xatester.xaunit.platforms.jobs.JES1NoOwnerNoClassStrategy;
import com.elnetec.xatester.xaunit.platforms.jobs.JES2Strategy;
import com.elnetec.xatester.xaunit.platforms.jobs.JESzOSAgentStrategy;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jasypt.util.text.BasicTextEncryptor;

public class ConfigEnvironment extends ConfigurableEnvironment {

	private TotalTestLogger logger = TotalTestLoggerFactory
			.getLogger(ConfigEnvironment.class);
	/**
	 * Name of the environment variable holding the driver jar directory.
	 */
	private static final String TTT_DBDRIVERS_PATH = "TTT_DB_DRIVERS_PATH";

	/**
	 * Null when built from a Connection alone.
	 */
	private final Environment envirnoment;

	private final Connection connection;

	// ensure the db libraries are loaded with a custom class loader if possible
	private ClassLoader dbClassLoader;
	/**
	 * Directory read from the environment variable with quote characters removed; logged when the
	 * custom loader is used.
	 */
	private String dbDriversPathName;

	/**
	 * Builds a temporary batch environment with the fixed id BATCHENV_TMP, the connection's label
	 * and no data values; the password is taken from the connection as stored.
	 */
	public ConfigEnvironment(Connection connection) {
		super();
		this.connection = connection;
		this.envirnoment = null;

		this.codepage = connection.getCodepage();
		this.encoding = connection.getEncoding();

		if (connection.isUseFtpServiceAccount()) {
			// An empty host user id becomes absent rather than an empty string.
			this.systemUserId = Optional.fromNullable(Strings
					.emptyToNull(connection.getHostUserId()));
			this.password = Optional.fromNullable(connection.getPassword());
		}

		super.initialise("BATCHENV_TMP", connection.getLabel(),
				connection.getIpaddress(), connection.getPort(),
				connection.getFtpPort(), connection.getMqPort(),
				connection.getSocketType(), connection.getFtpType(),
				connection.getMqType(), connection.getUserhomeRoot(),
				EnvironmentType.BatchEnvironmentType,
				connection.getDatabaseName(), connection.getDatabaseDriver(),
				connection.getDatabaseUri(), connection.getOs(),
				Collections.<String, List<String>> emptyMap());
	}

	/**
	 * Takes id, label, environment type and data values from the Environment and everything else
	 * from the connection; unlike the single-argument constructor, the stored password is
	 * decrypted with a fixed key before use.
	 */
	public ConfigEnvironment(Environment adapter, Connection connection) {
		super();
		this.envirnoment = adapter;
		this.connection = connection;

		this.codepage = connection.getCodepage();
		this.encoding = connection.getEncoding();

		if (connection.isUseFtpServiceAccount()) {
			this.systemUserId = Optional.fromNullable(Strings
					.emptyToNull(connection.getHostUserId()));

			BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
			textEncryptor.setPassword("ENCRYPTOR_PASSWORD");
			String decrypted = textEncryptor.decrypt(connection.getPassword()); 
			this.password = Optional.fromNullable(decrypted);
		}

		// The get() on the environment type lookup fails if the type id is not known, so
		// construction stops there.
		super.initialise(adapter.getId(), adapter.getLabel(),
				connection.getIpaddress(), connection.getPort(),
				connection.getFtpPort(), connection.getMqPort(),
				connection.getSocketType(), connection.getFtpType(),
				connection.getMqType(), connection.getUserhomeRoot(),
				EnvironmentType.fromId(adapter.getEnvironmentTypeId()).get(),
				connection.getDatabaseName(), connection.getDatabaseDriver(),
				connection.getDatabaseUri(), connection.getOs(),
				adapter.getDataValues());
	}

	@Override
	public java.sql.Connection getDatabaseConnection(String dbUri,
			String userName, String password) throws Exception {
		// Each call creates a driver from databaseDriver via getClassloader and registers it again
		// with DriverManager, which then picks a registered driver that accepts the URL.
		Driver driver = (Driver) Class.forName(this.databaseDriver, true,
				getClassloader()).newInstance();
		DriverManager.registerDriver(new DelegatingDriver(driver));
		String url = calculateUrl(this.databaseURL, dbUri);
		// When the URL calls for a client certificate, the user name and password are not passed.
		if (requiresClientCertificate(url)) {
			return DriverManager.getConnection(url);
		} else {
			return DriverManager.getConnection(url, userName, password);
		}
	}

	public Environment getEnvirnoment() {
		return envirnoment;
	}

	public Connection getConnection() {
		return connection;
	}

	/* CC Details */

	@Override
	public String getCollectorIPaddress() {
		return connection.getCollectorIpaddress();
	}

	@Override
	public int getCollectorPort() {
		return connection.getCollectorPort();
	}

	@Override
	public IJESStrategy getJESStrategy() {
		// JES2 and JES1_NOTITLE_NOOWNER_NOCLASS get their own strategies; Z_OS_AGENT and any other
		// value get the z/OS agent strategy, and a new instance is made on every call.
		switch (connection.getJobInfoStrategy()) {
		case JES2:
			return new JES2Strategy();
		case JES1_NOTITLE_NOOWNER_NOCLASS:
			return new JES1NoOwnerNoClassStrategy();
		case Z_OS_AGENT:
			return new JESzOSAgentStrategy();
		default:
			return new JESzOSAgentStrategy();
		}
	}

	@Override
	public String getEncoding() {
		return connection.getEncoding();
	}

	@Override
	public String getCollectorFileRoot() {
		return connection.getCollectorFileRoot();
	}

	@Override
	public IEnvironment.AccessType getCollectorAccessType() {
		return connection.getCollectorAccessType();
	}

	@Override
	public String getCollectorAccessURL() {
		return connection.getCollectorAccessURL();
	}

	@Override
	public String getCCJarDir() {
		return null;
	}

	@Override
	public int getMaxRequestLength() {
		return connection.getMaxRequestLength();
	}

	@Override
	public IEnvironment.Version getVersion() {
		return IEnvironment.Version.fromString(connection.getVersion());
	}

	@Override
	public String getDatasetHighLevelQualifier() {
		return connection.getDatasetHighLevelQualifier();
	}

	/**
	 * @see com.elnetec.xatester.xaunit.platforms.IEnvironment#getSkeleton(com.elnetec.xatester.xaunit.platforms.IEnvironment.SkeletonType)
	 */
	@Override
	public Optional<String> getSkeleton(IEnvironment.SkeletonType skeletonType) {

		// A missing or empty skeleton for the type yields absent.
		return Optional.fromNullable(Strings.emptyToNull(connection
				.getSkeletons().get(skeletonType)));
	}

	@Override
	public Map<String, String> getSkeletonProperties() {
		return connection.getSkeletonProperties();
	}

	/**
	 * Synchronized so concurrent callers build at most one loader. If the variable is unset or
	 * empty, names no directory, or the directory holds no jars, dbClassLoader stays null and the
	 * next call reads the variable again. Example: TTT_DB_DRIVERS_PATH set to "/opt/drivers" with
	 * quotes becomes /opt/drivers, and a.jar and b.jar there go on a new URLClassLoader.
	 */
	private synchronized ClassLoader getClassloader() {
		if (dbClassLoader == null) {
			dbDriversPathName = java.lang.System.getenv(TTT_DBDRIVERS_PATH);
			// In case the location was place in quotes for whatever reason
			if (dbDriversPathName != null) {
				dbDriversPathName = dbDriversPathName.replace("\"", "");
				dbDriversPathName = dbDriversPathName.replace("'", "");
			}
			if (dbDriversPathName != null && !dbDriversPathName.isEmpty()) {
				File dbDriversFilePath = new File(dbDriversPathName);
				if (dbDriversFilePath.exists()
						&& dbDriversFilePath.isDirectory()) {
					// Only .jar files directly in the directory count; subdirectories are not
					// searched.
					Collection<File> files = FileUtils.listFiles(
							dbDriversFilePath, new String[] { "jar" }, false);
					List<URL> urls = new ArrayList<>();
					if (!files.isEmpty()) {
						for (File file : files) {
							// A jar whose path cannot form a URL is skipped; the rest still go on
							// the loader.
							try {
								URL url = file.toURI().toURL();
								urls.add(url);
							} catch (MalformedURLException e) {
								logger.error(
										"Unable to add {} to custom class loader",
										dbDriversPathName);
							}
						}
						// newInstance without a parent argument delegates to the system class
						// loader first.
						dbClassLoader = URLClassLoader.newInstance(
								urls.toArray(new URL[0]));
					} else {
						logger.warn(
								"Database driver directory {} exists, but contains no members",
								dbDriversPathName);
					}
				} else if (!dbDriversFilePath.exists()) {
					logger.warn("Database driver directory {} does not"
							+ "exists", dbDriversPathName);
				} else if (!dbDriversFilePath.isDirectory()) {
					logger.error("{} is not a directory", dbDriversPathName);
				}
			}
		}
		if (dbClassLoader != null) {
			if (dbDriversPathName != null) {
				logger.info("Database drivers will be loaded from: {}.",
						dbDriversPathName);
			} else {
				logger.info("Database drivers will be loaded from "
						+ "custom class loader.");
			}
			return dbClassLoader;
		}
		logger.info("Database drivers will be loaded from default class loader.");
		return getClass().getClassLoader();
	}

}
