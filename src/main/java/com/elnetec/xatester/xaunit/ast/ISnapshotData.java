/*
 * Snapshot data tagged with one of four kinds: restore, compare, copy, dbcopy.
 */
package com.elnetec.xatester.xaunit.ast;

public interface ISnapshotData {
  
  public Type getType();

  static enum Type {
    RESTORE, COMPARE, COPY, DBCOPY
  }
}
