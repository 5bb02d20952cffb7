// Stand-in for the host-services framework: an open connection to a z/OS host.
package com.elnetec.frameworks.hostservices.client.extended.api.hosts;

import com.elnetec.frameworks.hostservices.client.HostServicesException;
import com.elnetec.frameworks.hostservices.client.extended.api.hostresources.zos.ZosLinklistAssociation;

public interface IZOSHostEx {

	boolean isConnected();

	void disconnect() throws HostServicesException;

	String getCodePage();

	String getUserName();

	ZosLinklistAssociation searchLinklist(String moduleName) throws HostServicesException;
}
