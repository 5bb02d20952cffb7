// Stand-in for the host-connection library (HCI API): allocation request of a new dataset.
package com.elnetec.totaltest.common.hci.api.resource;

public class HciServicesAllocate {

	private String userDSN;
	private String dsType;
	private int lRecL;
	private int blkSize;
	private String recFM;
	private int primary;
	private int secondary;
	private String space;

	public String getUserDSN() {
		return userDSN;
	}

	public void setUserDSN(String userDSN) {
		this.userDSN = userDSN;
	}

	public void setDSType(String dsType) {
		this.dsType = dsType;
	}

	public void setLRecL(int lRecL) {
		this.lRecL = lRecL;
	}

	public void setBlkSize(int blkSize) {
		this.blkSize = blkSize;
	}

	public void setRecFM(String recFM) {
		this.recFM = recFM;
	}

	public void setPrimary(int primary) {
		this.primary = primary;
	}

	public void setSecondary(int secondary) {
		this.secondary = secondary;
	}

	public void setSpace(String space) {
		this.space = space;
	}
}
