/*
 * Describes a host request: a builder sets the credentials, and the built message exposes its
 * output path, serialized form and reference lines, which may be sent inline or as named files.
 */
package com.elnetec.xatester.xaunit.platforms;

import java.util.List;

public interface IHostRequestMessage {
	public interface IBuilder {
		
		IBuilder setUserId(String userId);
		IBuilder setPassword(String password);
		IBuilder setCertificate(String certificate);
		IHostRequestMessage build();
		
	}
	
	void setJobDirectory(String jobDirectory);
	
	String getOutputFilePath();
	
	String serialize();
	String serialize(boolean useFile);

	boolean isReferencesAsFile();
	boolean isPreReferencesAsFile();
	String getReferenceFileName();
	String getPreReferenceFileName();
	List<String> getReferenceLines();
	List<String> getPreReferenceLines();
	String getAccountInfo();

	String getDatasetHQL();
}
