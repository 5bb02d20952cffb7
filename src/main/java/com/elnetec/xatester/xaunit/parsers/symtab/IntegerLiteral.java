/*
 * Wraps a fixed int as a symbol that also serves as an Expression, for example the upper bound
 * built from a plain count. Its symbol name puts the value in angle brackets, giving "<10>", while
 * evaluate and toString return the bare digits "10".
 */
package com.elnetec.xatester.xaunit.parsers.symtab;

import com.elnetec.xatester.xaunit.parsers.common.ParserStatus;
import com.elnetec.xatester.xaunit.parsers.source.SourceLine;

/**
 * The IntegerLiteral represents an integer value, e.g. a structural bounds value.
 */
public class IntegerLiteral extends Symbol implements Expression {

  // Literal value
  private final int value;

  private final SourceLine sourceLine;

  public IntegerLiteral(int value, SourceLine sourceLine) {
    super("<" + value + ">", sourceLine);
    
    // The check runs after the super call, but a null sourceLine still fails construction with a
    // RuntimeException.
    if (sourceLine == null) {
      throw new RuntimeException(this.getClass().getName()
          + ": sourceLine must not be null");
    }

    this.value = value;
    this.sourceLine = sourceLine;
  }

  public SourceLine getSourceLine() {
    return sourceLine;
  }

  /**
   * A literal's value is fixed at construction, so resolving only marks it done.
   */
  @Override
  public void resolve(ParserStatus parserStatus) {
    if (this.isResolved()) {
      return;
    }
    // nothing to resolve for a literal
    this.setResolved();
  }

  @Override
  public String evaluate(ParserStatus parserStatus) {
    return value + "";
  }
  
  public String toString() {
    return value + "";
  }
}
