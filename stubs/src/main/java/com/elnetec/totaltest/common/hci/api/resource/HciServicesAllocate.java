// Stand-in for the host-connection library (HCI API): allocation request of a new dataset.
package com.elnetec.totaltest.common.hci.api.resource;

/** The stand-in keeps a dataset as a text file, so only its name is kept; type, record format and space do not apply. */
public class HciServicesAllocate {

	private String userDSN;

	public String getUserDSN() {
		return userDSN;
	}

	public void setUserDSN(String userDSN) {
		this.userDSN = userDSN;
	}

	public void setDSType(String dsType) {
	}

	public void setLRecL(int lRecL) {
	}

	public void setBlkSize(int blkSize) {
	}

	public void setRecFM(String recFM) {
	}

	public void setPrimary(int primary) {
	}

	public void setSecondary(int secondary) {
	}

	public void setSpace(String space) {
	}
}
