// Stand-in for the host-connection library (HCI API): content read from a dataset.
package com.elnetec.totaltest.common.hci.api.resource;

public class HciServicesContent {

	private final byte[] binaryContent;
	private final String stringContent;

	public HciServicesContent(byte[] binaryContent, String stringContent) {
		this.binaryContent = binaryContent;
		this.stringContent = stringContent;
	}

	public byte[] getBinaryContent() {
		return binaryContent;
	}

	public String getStringContent() {
		return stringContent;
	}
}
