// Stand-in for the maker's string utilities: hex text to bytes and back.
package com.elnetec.totaltest.common.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public final class StringUtil
{
    private StringUtil()
    {
    }

    public static String toHexString(byte[] bytes)
    {
        return Hex.encodeHexString(bytes).toUpperCase();
    }

    public static byte[] fromHexString(String hex)
    {
        try
        {
            return Hex.decodeHex(hex);
        }
        catch (DecoderException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
