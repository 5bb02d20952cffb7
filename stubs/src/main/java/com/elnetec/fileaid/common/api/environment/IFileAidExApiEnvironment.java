// Stand-in for the File-AID API (com.elnetec.fileaid): licence (CES), File-AID manager connection, workspace and credentials.
package com.elnetec.fileaid.common.api.environment;

import com.elnetec.fileaid.common.api.exceptions.FileAidEnvironmentValidationException;

public interface IFileAidExApiEnvironment
{
    void setCesPreferences(String cesUrl) throws FileAidEnvironmentValidationException;

    void setCesPreferences(String cesUrl, boolean cloud, String customerId, String siteId) throws FileAidEnvironmentValidationException;

    void setManagerConnection(String host, int port);

    void setWorkingDirectory(String directory);

    void setCredentials(String userId, String password);
}
