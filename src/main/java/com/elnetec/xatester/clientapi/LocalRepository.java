/*
 * Builds in-memory lists of connections and environments from a configuration directory. load
 * reads hostconnections.tttcfg as UTF-8 and parses it into connections.
 * loadEnvironmentsFromConnections then derives one batch environment per connection, using the
 * same id, and fills the id maps. Lookups by id, or by host and port, read that state, so they
 * find nothing until a load has run. All four collections are plain mutable instance fields.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.frameworks.hostservices.common.utilities.HostServicesCommonUtilities;
import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.JDOMException;

public class LocalRepository
{
	public static final String CONFIG_DIR = "TotalTestConfiguration";

	public static final String CONNECTIONS_FILE = "hostconnections.tttcfg";

	/**
	 * Kept in the same order as connections, one environment per connection.
	 */
	private List<Environment> environments = new ArrayList<Environment>();

	private List<Connection> connections = new ArrayList<Connection>();
	
	/**
	 * Keyed by connection id; rebuilt with environmentsMap each time environments are derived.
	 */
	private Map<String, Connection> connectionsMap = new HashMap<String, Connection>();

	private Map<String, Environment> environmentsMap = new HashMap<String, Environment>();

	/**
	 * connections is cleared first; if reading or parsing throws, it stays empty while the
	 * environment list and both maps keep their earlier contents, because the derive step is not
	 * reached.
	 */
	public void load(IPath configurationDirPath) throws IOException, JDOMException
	{
		connections.clear();
		
		IPath connectionsFile = configurationDirPath.append(CONNECTIONS_FILE);
		connections.addAll(ConnectionSerializer.parse(FileUtils.readFileToString(connectionsFile.toFile(), "UTF-8")));

		loadEnvironmentsFromConnections(configurationDirPath);
	}

	/**
	 * Public so it can be run again after the connections list has been changed through
	 * getConnections. With duplicate ids, both entries stay in the lists but the later one
	 * replaces the earlier one in each map. If parseSkeletons throws partway, only the connections
	 * handled so far have environments.
	 */
	public void loadEnvironmentsFromConnections(IPath configurationDirPath) throws IOException
	{
		environments.clear();
		environmentsMap.clear();
		connectionsMap.clear();

		for (Connection connection : connections)
		{
			ConnectionSerializer.parseSkeletons(configurationDirPath, connection);
			final Environment environment = new Environment();
			// The environment shares the connection's id, so both maps use the same keys;
			// getEnvironment(host, port) depends on this to go from a matched connection to its
			// environment.
			environment.setId(connection.getId());
			environment.setConnectionId(connection.getId());
			environment.setDescription(connection.getDescription());
			environment.setLabel(connection.getLabel());
			environment.setEnvironmentTypeId(EnvironmentType.BatchEnvironmentType.getId());
			environments.add(environment);
			connectionsMap.put(connection.getId(), connection);
			environmentsMap.put(environment.getId(), environment);
		}
	}

	/**
	 * Returns the live list, so changes made by a caller change the repository.
	 */
	public List<Environment> getEnvironments()
	{
		return environments;
	}

	public List<Connection> getConnections()
	{
		return this.connections;
	}

	public Optional<Connection> getConnection(String id)
	{
		return Optional.fromNullable(connectionsMap.get(id));
	}

	public Optional<Environment> getEnvironment(String id)
	{
		return Optional.fromNullable(environmentsMap.get(id));
	}

	public Optional<Environment> getEnvironment(String host, String port)
	{
		// A port that is not numeric throws NumberFormatException. Each connection's stored
		// address is resolved on every pass, so a name lookup can happen for every connection, and
		// the first match wins. Example: host "myhost" and port "5000" match a connection whose
		// address resolves to the same IP, compared without case, and whose port is 5000.
		int numPort = Integer.parseInt(port);
		final String thisHost = getIpAddress(host);
		for (Connection connection : connections)
		{
			if (getIpAddress(connection.getIpaddress()).equalsIgnoreCase(thisHost) && connection.getPort() == numPort)
				return Optional.fromNullable(environmentsMap.get(connection.getId()));
		}
		return Optional.absent();
	}

	// Resolves host names to IP addresses; values without lowercase letters are returned unchanged
	public static String getIpAddress(String ipOrHost)
	{
		if (ipOrHost.matches(".*[a-z].*"))
		{
			return HostServicesCommonUtilities.getInstance().getIPAddress(ipOrHost, true);
		}
		return ipOrHost;
	}

}
