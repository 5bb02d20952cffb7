package com.elnetec.xatester.xaunit;

/**
 * Options that affect how a parsed xaunit file is evaluated.
 */
public interface IXaUnitOptions
{
    
    /**
     * Whether text comparisons should ignore case.
     * 
     * @return true if comparisons are case insensitive
     */
    boolean isCaseInsensitiveCompare();
}
