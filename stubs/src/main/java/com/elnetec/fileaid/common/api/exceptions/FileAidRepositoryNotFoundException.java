// Stand-in for the File-AID API (com.elnetec.fileaid): a repository not found failure.
package com.elnetec.fileaid.common.api.exceptions;

public class FileAidRepositoryNotFoundException extends FileAidException
{
    public FileAidRepositoryNotFoundException(String message)
    {
        super(message);
    }
}
