/*
 * Describes what the symbol table needs from any type: its name, length, alignment and dimension
 * bounds, plus a back-link to the Symbol it types.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

public interface Type {

    public String getTypeName();


    public DimensionBounds getDimensionBounds();


    public void setDimensionBounds(DimensionBounds bounds);


    public int getLength();


    public int getAlignment();


    public Boolean isAligned();


    public void setAligned(Boolean isAligned);


    public Symbol getParent();


    public void setParent(Symbol parent);


    @Override
    public String toString();
}
