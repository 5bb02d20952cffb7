// Stand-in for the host-services framework: a z/OS host connection opened through the HCI stand-in
// from connection properties (host, port, user, password, certificate, protocol, encoding).
package com.elnetec.frameworks.hostservices.client.extended.api.hosts;

import com.elnetec.frameworks.hostservices.client.HostServicesException;
import com.elnetec.frameworks.hostservices.client.extended.api.hostresources.zos.ZosLinklistAssociation;
import com.elnetec.totaltest.common.hci.api.HciServices;
import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.HciStandIn;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionProtocol;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

public class ZOSHostEx implements IZOSHostEx {

	private final String userName;
	private final String codePage;
	private HciConnectionToken token;

	public ZOSHostEx(Properties properties) throws HostServicesException {
		userName = properties.getProperty("user");
		codePage = properties.getProperty("encoding", "1047");
		String host = properties.getProperty("host");
		int port = Integer.parseInt(properties.getProperty("port"));
		String password = properties.getProperty("password");
		String certificate = properties.getProperty("certificate");
		try {
			if (certificate != null) {
				token = HciServices.getHciHostServices().connect(userName, host, port, certificate, codePage);
			} else if (password != null) {
				token = HciServices.getHciHostServices().connect(host, port, userName, password, codePage,
						HciConnectionProtocol.valueOf(properties.getProperty("protocol", "NONE")));
			} else {
				token = HciServices.getHciHostServices().connect(host, port);
			}
		} catch (HciServicesException e) {
			throw new HostServicesException(e.getMessage(), e);
		}
	}

	public HciConnectionToken getConnectionToken() {
		return token;
	}

	@Override
	public boolean isConnected() {
		return token != null;
	}

	@Override
	public void disconnect() throws HostServicesException {
		try {
			HciServices.getHciHostServices().disconnect(token);
			token = null;
		} catch (HciServicesException e) {
			throw new HostServicesException(e.getMessage(), e);
		}
	}

	@Override
	public String getCodePage() {
		return codePage;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	/**
	 * The stand-in's linklist is its partitioned datasets: the first one holding the module as a
	 * member is answered, none gives null.
	 */
	@Override
	public ZosLinklistAssociation searchLinklist(String moduleName) throws HostServicesException {
		Path datasets = HciStandIn.root().resolve("datasets");
		if (!Files.isDirectory(datasets)) {
			return null;
		}
		try (Stream<Path> list = Files.list(datasets)) {
			return list.filter(p -> Files.isRegularFile(p.resolve(moduleName.toUpperCase()))).sorted().findFirst()
					.map(p -> new ZosLinklistAssociation(p.getFileName().toString(), null)).orElse(null);
		} catch (IOException e) {
			throw new HostServicesException(e.getMessage(), e);
		}
	}
}
