// Stand-in for the host-connection library (HCI API): entry point handing out the host services,
// all served by the local mainframe stand-in (HciStandIn).
package com.elnetec.totaltest.common.hci.api;

import com.elnetec.totaltest.common.hci.api.host.IHciHostServices;
import com.elnetec.totaltest.common.hci.api.jes.IHciJesServices;
import com.elnetec.totaltest.common.hci.api.mbf.IHciMbfServices;
import com.elnetec.totaltest.common.hci.api.resource.IHciResourceServicesDatasets;
import com.elnetec.totaltest.common.hci.api.resource.IHciResourceServicesUSSFiles;

import org.osgi.framework.FrameworkUtil;

public class HciServices {

	public static boolean inOsgi() {
		return FrameworkUtil.getBundle(HciServices.class) != null;
	}

	public static IHciHostServices getHciHostServices() throws HciServicesException {
		return HciStandIn.INSTANCE;
	}

	public static IHciJesServices getHciJesServices() throws HciServicesException {
		return HciStandIn.INSTANCE;
	}

	public static IHciResourceServicesDatasets getHciResourceServicesDatasets() throws HciServicesException {
		return HciStandIn.INSTANCE;
	}

	public static IHciResourceServicesUSSFiles getHciResourceServicesUSSFiles() throws HciServicesException {
		return HciStandIn.INSTANCE;
	}

	public static IHciMbfServices getHciMbfServices() throws HciServicesException {
		return HciStandIn.INSTANCE;
	}
}
