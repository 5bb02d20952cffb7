// Stand-in for the unit-test runner's XML model: the outcome of a check.
package com.elnetec.unittest.eclipse.core.model.xml.result;

public enum ResultEnum
{
    SUCCESS("Success"), FAILURE("Failure"), ERROR("Error");

    private final String literal;

    ResultEnum(String literal)
    {
        this.literal = literal;
    }

    public String getLiteral()
    {
        return literal;
    }
}
