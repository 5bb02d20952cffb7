/*
 * Collects every executable node of the AST in the order the traversal visits it. The getter
 * returns the live list, so it keeps growing if the visitor is reused.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;

import java.util.ArrayList;
import java.util.List;

public class ExecutableFinderVisitor implements IVisitor
{
    private final List<IXaExecutable> elements = new ArrayList<>();
    
    @Override
    public void visit(IASTNode node)
    {
        if(node instanceof IXaExecutable)
            elements.add((IXaExecutable) node);
    }
    
    public List<IXaExecutable> getExecutables()
    {
        return elements;
    }
    
}
