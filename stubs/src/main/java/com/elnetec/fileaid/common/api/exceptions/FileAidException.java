// Stand-in for the File-AID API (com.elnetec.fileaid): base of its checked exceptions.
package com.elnetec.fileaid.common.api.exceptions;

public class FileAidException extends Exception
{
    public FileAidException(String message)
    {
        super(message);
    }
}
