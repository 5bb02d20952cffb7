/*
 * Decides which encoding a host transfer should use by scanning the AST's data definitions. It
 * starts at EBCDIC and switches to UTF16 as soon as one data definition declares either of the two
 * encodings checked below.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.util.FTPHostClient;

public class EncodingTypeVisitor implements IVisitor
{
    public FTPHostClient.EncodingType encodingType = FTPHostClient.EncodingType.EBCDIC;
    
    @Override
    public void visit(IASTNode node)
    {
        if(node instanceof MData)
        {
            MData mData = (MData) node;
            // Once UTF16 is chosen it is never changed back, so later definitions are not
            // examined.
            if(encodingType != FTPHostClient.EncodingType.UTF16)
            {
                if(mData.getEncoding() == MData.EncodingType.UTF16)
                    encodingType = FTPHostClient.EncodingType.UTF16;
                else
                    if(mData.getEncoding() == MData.EncodingType.UTF8)
                        encodingType = FTPHostClient.EncodingType.UTF16;
            }
        }
    }
    
    public FTPHostClient.EncodingType getEncodingType()
    {
        return encodingType;
    }
    
}
