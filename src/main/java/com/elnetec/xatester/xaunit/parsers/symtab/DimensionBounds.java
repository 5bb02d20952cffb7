package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the bounds definition for OCCURS, ARRAY, DIMENSION and like clauses across 
 * the languages. Examples:
 * 
 * [Cobol]</br>
 * OCCURS 10 TIMES</br>
 * 01 T-Ar PIC 9 OCCURS 0 TO 10 TIMES DEPENDING ON Y.
 * 
 * [PL/I]</br>
 * DECLARE I(4) BYTE;</br>
 * DECLARE NAMEVEC(0:5) BYTE;</br>
 * DECLARE GO_TO(10,2) INITIAL(4,3,2,1,(18) 0);</br>
 * DECLARE gold(2) 1:10 FIXED BINARY; 
 */
public class DimensionBounds {

  /**
   * Pairs are kept in declaration order, one per dimension, so get(0) is the first subscript of
   * the clause.
   */
  private final List<DimensionPair> dimensionPairs = new ArrayList<DimensionPair>();
  
  private final SourceLine sourceLine;
  private boolean isResolved = false;

  public DimensionBounds(SourceLine sourceLine) {
    this.sourceLine = sourceLine;
  }

  /**
   * A null lowerBound is allowed and means the clause gave only an upper bound, as in I(4).
   */
  public DimensionBounds(Expression lowerBound, Expression upperBound, SourceLine sourceLine) {
    this(sourceLine);
    dimensionPairs.add(new DimensionPair(lowerBound, upperBound, sourceLine));
  }
  
  public DimensionBounds(int upperBound, SourceLine sourceLine) {
    // Only the upper bound is known, so the lower bound stays null; for example OCCURS 10 TIMES
    // gives one pair printing as "10".
    this(null, new IntegerLiteral(upperBound, sourceLine), sourceLine);
  }

  public void add(DimensionPair dimensionPair) {
    this.dimensionPairs.add(dimensionPair);
  }
  
  /**
   * The live list is returned, so callers that add to it change these bounds directly.
   */
  public List<DimensionPair> getDimensionPairs() {
    return dimensionPairs;
  }
  
  public DimensionPair get(int idx) {
    return dimensionPairs.get(idx);
  }
  
  public int size() {
    return dimensionPairs.size();
  }
  
  /**
   * Runs at most once; a second call returns at once even if pairs were added after the first
   * resolve.
   */
  public void resolve(ParserStatus parserStatus) {
    if (this.isResolved()) {
      return;
    }

    // process all the dimensionPairs
    for (DimensionPair dimensionPair : dimensionPairs) {
      dimensionPair.resolve(parserStatus);
    }

    this.setResolved();
  }

  private boolean isResolved() {
    return this.isResolved;
  }

  private void setResolved() {
    this.isResolved = true;
  }

  /**
   * Passes the scope down to every bound expression so names in bounds such as DEPENDING ON Y can
   * later be looked up there.
   */
  public void setEnclosingScope(Scope enclosingScope) {

    for (DimensionPair dimensionPair : dimensionPairs) {
      dimensionPair.setEnclosingScope(enclosingScope);
    }
  }

  public SourceLine getSourceLine() {
    return sourceLine;
  }

  /**
   * Prints the pairs as a list, for example "[0:5]" for NAMEVEC(0:5), or "[10, 2]" for
   * GO_TO(10,2).
   */
  public String toString() {
    return dimensionPairs.toString();
  }
}
