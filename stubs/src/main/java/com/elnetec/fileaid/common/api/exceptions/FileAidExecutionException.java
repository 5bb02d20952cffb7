// Stand-in for the File-AID API (com.elnetec.fileaid): a execution failure.
package com.elnetec.fileaid.common.api.exceptions;

public class FileAidExecutionException extends FileAidException
{
    public FileAidExecutionException(String message)
    {
        super(message);
    }
}
