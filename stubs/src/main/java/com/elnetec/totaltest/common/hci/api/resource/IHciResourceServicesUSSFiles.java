// Stand-in for the host-connection library (HCI API): USS file and directory services.
package com.elnetec.totaltest.common.hci.api.resource;

import com.elnetec.totaltest.common.hci.api.HciServicesException;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;

import java.io.File;
import java.util.List;

public interface IHciResourceServicesUSSFiles {

	boolean fileExists(HciConnectionToken token, String path) throws HciServicesException;

	void deleteFile(HciConnectionToken token, String path) throws HciServicesException;

	void createFile(HciConnectionToken token, String path) throws HciServicesException;

	void createFile(HciConnectionToken token, String path, String content, HciServicesUSSFileEncodingType encoding) throws HciServicesException;

	void changePermissions(HciConnectionToken token, String path, String owner, String group, String other) throws HciServicesException;

	String getFileContentAsString(HciConnectionToken token, String path, HciServicesUSSFileEncodingType encoding) throws HciServicesException;

	void createDirectory(HciConnectionToken token, String parentPath, String name) throws HciServicesException;

	void deleteDirectory(HciConnectionToken token, String parentPath, String name) throws HciServicesException;

	List<File> listPath(HciConnectionToken token, String path) throws HciServicesException;
}
