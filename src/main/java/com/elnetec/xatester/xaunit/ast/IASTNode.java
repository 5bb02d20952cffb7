package com.elnetec.xatester.xaunit.ast;

import com.elnetec.xatester.xaunit.IVisitor;

import java.util.List;

/**
 * A node in the parsed test tree, linked both up through its parent and down through its children.
 */
public interface IASTNode {
    
    void accept(IVisitor visitor);
  
    IASTNode getParent();
    /**
     * Callers keep parent and children consistent; nothing here sets one from the other.
     */
    void setParent(IASTNode parent);
    
    public List<? extends IASTNode> getChildren();
    
    /**
     * Gets the line number in the xaunit file
     */
    public int getLineNumber();

    /**
     * Sets the line number in the xaunit file
     */
    public void setLineNumber(int number);
}
