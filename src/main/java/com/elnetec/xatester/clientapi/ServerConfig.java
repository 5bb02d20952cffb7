/*
 * Holds server settings sent to or read from the repository server: retention periods in days,
 * field and version limits, and whether an update creates a version. Setters exist only for the
 * non-final fields; the final fields keep their initial values.
 */
package com.elnetec.xatester.clientapi;

/**
 * POJO used to read/write server configuration data to/from the XaTester Repository Server
 */


public class ServerConfig implements IServerConfig {
	/**
	 * Days before entries are deleted, 30 unless set.
	 */
	private int deleteAfterDays = 30;
	/**
	 * Days before audit entries are deleted, 30 unless set.
	 */
	private int deleteAuditAfterDays = 30;
	/**
	 * Final, so every instance reports 5 days.
	 */
	private final int deleteFilesAfterDays = 5;
	/**
	 * Final, so isSaveUserStatistics always returns false.
	 */
	private final boolean saveUserStatistics = false;
	/**
	 * Final at 30 days and has no setter.
	 */
	private final int deleteUserStatisticsAfterDays = 30;
	/**
	 * Defaults to 100000 fields.
	 */
	private int maxNumberOfFields = 100000;
	/**
	 * Defaults to 20 versions.
	 */
	private int maxNumberOfVersions = 20;
	/**
	 * Defaults to false when no setter is called.
	 */
	private boolean createVersionAtUpdate;

	public int getDeleteAfterDays() {
		return deleteAfterDays;
	}
	public void setDeleteAfterDays(int deleteAfterDays) {
		this.deleteAfterDays = deleteAfterDays;
	}
	public int getDeleteAuditAfterDays() {
		return deleteAuditAfterDays;
	}
	public void setDeleteAuditAfterDays(int deleteAuditAfterDays) {
		this.deleteAuditAfterDays = deleteAuditAfterDays;
	}
	public int getMaxNumberOfVersions() {
		return maxNumberOfVersions;
	}
	public void setMaxNumberOfVersions(int maxNumberOfVersions) {
		this.maxNumberOfVersions = maxNumberOfVersions;
	}
	public boolean isCreateVersionAtUpdate() {
		return createVersionAtUpdate;
	}
	public void setCreateVersionAtUpdate(boolean createVersionAtUpdate) {
		this.createVersionAtUpdate = createVersionAtUpdate;
	}

	public int getDeleteFilesAfterDays() {
		return deleteFilesAfterDays;
	}
	@Override
	public boolean isSaveUserStatistics() {
		return saveUserStatistics;
	}
	public int getDeleteUserStatisticsAfterDays() {
		return deleteUserStatisticsAfterDays;
	}
	public int getMaxNumberOfFields() {
		return maxNumberOfFields;
	}
	public void setMaxNumberOfFields(int maxNumberOfFields) {
		this.maxNumberOfFields = maxNumberOfFields;
	}

}
