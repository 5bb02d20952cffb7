/*
 * Callback handed each AST node during a traversal; implementations pick out the nodes they
 * recognise.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;

public interface IVisitor
{
    public void visit(IASTNode node);
}
