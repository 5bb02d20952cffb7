// Stand-in for the File-AID API (com.elnetec.fileaid): a environment validation failure.
package com.elnetec.fileaid.common.api.exceptions;

public class FileAidEnvironmentValidationException extends FileAidException
{
    public FileAidEnvironmentValidationException(String message)
    {
        super(message);
    }
}
