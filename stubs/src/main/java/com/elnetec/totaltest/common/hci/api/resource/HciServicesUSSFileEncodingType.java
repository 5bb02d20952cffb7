// Stand-in for the host-connection library (HCI API): encoding of a USS file transfer.
package com.elnetec.totaltest.common.hci.api.resource;

public enum HciServicesUSSFileEncodingType {
	EBCDIC, UTF8, UTF16
}
