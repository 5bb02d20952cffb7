// Stand-in for the unit-test runner's host services: the open host connections, one per host and
// port, shared by the runner and its callers.
package com.elnetec.unittest.eclipse.hostservices;

import com.elnetec.frameworks.hostservices.client.HostServicesException;
import com.elnetec.frameworks.hostservices.client.extended.api.hosts.IZOSHostEx;
import com.elnetec.frameworks.hostservices.client.extended.api.hosts.ZOSHostEx;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class HostUtilities
{
    private static final HostUtilities INSTANCE = new HostUtilities();

    private final Map<String, IZOSHostEx> hosts = new ConcurrentHashMap<>();
    private final Map<IZOSHostEx, String> keys = Collections.synchronizedMap(new WeakHashMap<>());

    private HostUtilities()
    {
    }

    public static HostUtilities getInstance()
    {
        return INSTANCE;
    }

    /** The connection last kept for the host and port, or null. */
    public IZOSHostEx getZOSHost(String host, String port)
    {
        return hosts.get(host + ":" + port);
    }

    /** Opens a connection (properties host, port, user, password, certificate, protocol, encoding); keep makes it the one shared for its host and port. */
    public IZOSHostEx connect(Properties properties, boolean keep) throws HostServicesException
    {
        IZOSHostEx zos = new ZOSHostEx(properties);
        String key = properties.getProperty("host") + ":" + properties.getProperty("port");
        keys.put(zos, key);
        if (keep)
            hosts.put(key, zos);
        return zos;
    }

    /**
     * The token of the connection to the host of zos: its own, or, once it has been closed, that of the
     * connection kept for its host and port since.
     */
    public HciConnectionToken getConnectionToken(IZOSHostEx zos) throws HostServicesException
    {
        IZOSHostEx open = zos.isConnected() ? zos : hosts.get(keys.get(zos));
        if (open == null || !open.isConnected())
            throw new HostServicesException("Not connected to the host", null);
        return ((ZOSHostEx) open).getConnectionToken();
    }
}
