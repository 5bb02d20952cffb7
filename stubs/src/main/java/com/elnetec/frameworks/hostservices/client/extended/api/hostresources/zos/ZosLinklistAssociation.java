// Stand-in for the host-services framework: where a load module was found in the z/OS linklist.
package com.elnetec.frameworks.hostservices.client.extended.api.hostresources.zos;

public class ZosLinklistAssociation {

	private final String linklistDsn;
	private final String slcxloadDsn;

	public ZosLinklistAssociation(String linklistDsn, String slcxloadDsn) {
		this.linklistDsn = linklistDsn;
		this.slcxloadDsn = slcxloadDsn;
	}

	public String getLinklistDsn() {
		return linklistDsn;
	}

	public String getSlcxloadDsn() {
		return slcxloadDsn;
	}
}
