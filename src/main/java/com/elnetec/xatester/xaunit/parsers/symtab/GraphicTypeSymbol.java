package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.data.MCharacterDataType;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;
import com.google.common.base.Optional;

/**
 * The GraphicTypelSymbol represents a graphic element that is comprised of graphics. This should be
 * a double byte data type.
 * 
 * <br>
 * 
 * PL/I - DECLARE A GRAPHIC(1); DECLARE B GRAPHIC(128); DECLARE NVB GRAPHIC VARYING;
 * 
 * COBOL - 01 G PIC G(4). -- 01 G PIC G(8) DISPLAY-1.
 */

public class GraphicTypeSymbol extends VaryingTypeSymbol {

  public GraphicTypeSymbol(int length, SourceLine sourceLine) {
    this(length, 0, null, sourceLine);
  }

  public GraphicTypeSymbol(int length, int varyingType, SourceLine sourceLine) {
    this(length, varyingType, null, sourceLine);
  }

  public GraphicTypeSymbol(int length, int varyingType, DimensionBounds dimensionBounds,
      SourceLine sourceLine) {
    // The varying type 0 used by the shorter constructors stands for a fixed-length field.
    super("graphic", length, varyingType, dimensionBounds, sourceLine);
  }

  @Override
  public int getBytes() {
    // Each graphic character takes two bytes plus the length prefix; for example GRAPHIC(128)
    // fixed gives 256 bytes.
    return (getLength() * 2) + getVaryingBytes();
  }

  /**
   * Clones this symbol
   * 
   * @return clonedSymbol - the clone
   */
  public GraphicTypeSymbol clone() {

    GraphicTypeSymbol clonedSymbol =
        new GraphicTypeSymbol(this.getLength(), this.getVaryingType(), this.getDimensionBounds(),
            this.getSourceLine());
    clonedSymbol.setAligned(this.isAligned());

    return clonedSymbol;
  }

  /**
   * Maps this graphic to a character MDataType.
   * 
   * @return the MDataType
   */
  public MDataType toMDataType(VariableSymbol basedBy, ParserStatus parserStatus) {

    // Graphic data is mapped as plain character data, so a warning is raised.
    parserStatus.addWarning("Graphic field found.", ParserStatus.NOT_IMPLEMENTED,
        this.getSourceLine());

    // The byte size and the character count are passed separately because they differ for
    // double-byte data.
    return new MCharacterDataType(this.getBytes(), this.getLength(), this.getAlignment(),
        Optional.<String>absent());
  }

}
