/*
 * Holds the bounds of a single dimension as two expressions: an optional lower bound and a
 * required upper bound, plus the source line they came from. Both resolve and setEnclosingScope
 * pass the call on to whichever bounds are present, lower first. Resolution happens at most once,
 * and toString renders the pair in declaration form.
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * This class defines the bounds pair.
 */
public class DimensionPair {

  private final Expression lowerBound;
  private final Expression upperBound;
  private boolean isResolved = false;
  private final SourceLine sourceLine;

  /**
   * A null lowerBound is allowed and means no lower bound was written, as in I(4). A null
   * upperBound throws a RuntimeException.
   */
  public DimensionPair(Expression lowerBound, Expression upperBound, SourceLine sourceLine) {
    
    if (upperBound == null) {
      throw new RuntimeException(this.getClass().getName()
          + ": upperBound must not be null");
    }
    
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
    this.sourceLine = sourceLine;
  }

  
  public DimensionPair(Expression upperBound, SourceLine sourceLine) {
    this(null, upperBound, sourceLine);
  }

  public Expression getLowerBound() {
    return lowerBound;
  }

  public Expression getUpperBound() {
    return upperBound;
  }

  /**
   * The flag is set only after both bound expressions have resolved, so an exception partway
   * through leaves this pair unresolved and open to another try.
   */
  public void resolve(ParserStatus parserStatus) {
    if (this.isResolved()) {
      return;
    }

    // process both upper and lower if they exist
    if (this.getLowerBound() != null) { 
      this.getLowerBound().resolve(parserStatus);
    }
    
    if (this.getUpperBound() != null) { 
      this.getUpperBound().resolve(parserStatus);
    }

    this.setResolved();
  }

  private boolean isResolved() {
    return this.isResolved;
  }

  private void setResolved() {
    this.isResolved = true;
  }

  public void setEnclosingScope(Scope enclosingScope) {
    // process both upper and lower if they exist
    if (this.getLowerBound() != null) { 
      this.getLowerBound().setEnclosingScope(enclosingScope);
    }

    if (this.getUpperBound() != null) { 
      this.getUpperBound().setEnclosingScope(enclosingScope);
    }
  }

  public SourceLine getSourceLine() {
    return sourceLine;
  }

  /**
   * For example, bounds 0 and 5 print "0:5", while an upper bound of 4 alone prints "4".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(16);
    
    if (this.lowerBound != null) {
      sb.append(this.lowerBound.toString()).append(":");
    }
    
    sb.append(this.upperBound.toString());
    
    return sb.toString();
  }
}
