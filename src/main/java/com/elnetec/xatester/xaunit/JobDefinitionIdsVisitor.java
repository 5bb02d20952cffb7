/*
 * Collects the distinct job definition ids used by a unit, taken from the setup of component nodes
 * and from job nodes. The set drops exact duplicates and compares case-sensitively.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.data.Setup;
import com.elnetec.xatester.xaunit.extensions.COMPONENTComponent;
import com.elnetec.xatester.xaunit.extensions.JobComponent;

import java.util.HashSet;
import java.util.Set;

public class JobDefinitionIdsVisitor implements IVisitor
{
    public Set<String> ids = new HashSet<>();
    
    @Override
    public void visit(IASTNode node)
    {
        if(node instanceof COMPONENTComponent)
        {
            COMPONENTComponent component = (COMPONENTComponent) node;
            // A component contributes only when it has a setup and that setup has an id.
            if(component.getSetup().isPresent())
            {
                Setup setup = component.getSetup().get();
                if(setup.getId().isPresent())
                {
                    ids.add(setup.getId().get());
                }
            }
        }
        else
            if(node instanceof JobComponent)
            {
                JobComponent component = (JobComponent) node;
                // Null and empty ids on job nodes are skipped.
                if(component.getJobDefinitionId() != null && component.getJobDefinitionId().length() > 0)
                {
                    ids.add(component.getJobDefinitionId());
                }
            }
    }
    
    public Set<String> getJobDefinitionIds()
    {
        return ids;
    }
}
