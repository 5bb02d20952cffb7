// Stand-in for the File-AID API (com.elnetec.fileaid): a manager connection failure.
package com.elnetec.fileaid.common.api.exceptions;

public class FileAidManagerConnectionException extends FileAidException
{
    public FileAidManagerConnectionException(String message)
    {
        super(message);
    }
}
