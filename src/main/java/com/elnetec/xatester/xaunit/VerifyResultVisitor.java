/*
 * Gathers verification results for each verifiable node and counts tests and failures. For every
 * such node, it asks the component factory registered for the node's language type to read results
 * from the result file. When that yields none, it falls back to the in-memory execution result.
 * The map keeps visit order and pairs each node with its results.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class VerifyResultVisitor implements IVisitor
{
    private Map<IXaVerifyable, List<IVerificationResult>> map = new LinkedHashMap<>();
    private IExecutionResult result;
    private IPath resultFilePath;
    private int failures = 0;
    private int tests = 0;
    
    public VerifyResultVisitor(IPath resultFilePath, IExecutionResult result)
    {
        this.resultFilePath = resultFilePath;
        this.result = result;
    }
    
    @Override
    public void visit(IASTNode node)
    {
        if(node instanceof IXaVerifyable)
        {
            IXaVerifyable c = (IXaVerifyable) node;
            IXaComponentFactory<IXaComponent> f =
                (IXaComponentFactory) XaComponentRegistry.getInstance().getFactory(c.getLangTypeId()).get();
            List<IVerificationResult> verificationResults = f.getVerificationResults(c, resultFilePath);
            // The fallback appends to the list returned by the factory and matches components by
            // identity, so that list must accept additions.
            if(verificationResults.isEmpty())
            {
                for(IVerificationResult v : result.getVerificationResults())
                {
                    if(v.getComponent() == c)
                        verificationResults.add(v);
                }
            }
            if(!verificationResults.isEmpty()) // any verification result counts the test as a failure
                failures++;
            // Counters go up on every visit, so a node visited twice counts twice while its map
            // entry is replaced.
            tests++;
            map.put(c, verificationResults);
        }
    }
    
    public int getFailures()
    {
        return failures;
    }
    
    public int getTests()
    {
        return tests;
    }
    
    public Map<IXaVerifyable, List<IVerificationResult>> getMap()
    {
        return map;
    }
}
