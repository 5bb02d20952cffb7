/*
 * Lists the components that need a password, one per combination of endpoint and user, keeping the
 * first component seen for each.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.extensions.IRequiresPassword;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequirePasswordVisitor implements IVisitor
{
    private final Set<String> set = new HashSet<>();
    private final List<IRequiresPassword> componentsPasswords = new ArrayList<>();
    
    @Override
    public void visit(IASTNode node)
    {
        if(node instanceof IRequiresPassword)
        {
            IRequiresPassword c = (IRequiresPassword) node;
            if(c.isAuthorization())
            {
                // one entry per endpoint and user
                String id = String.valueOf(c.getEndpointUri()) + c.getUserId();
                if(!set.contains(id))
                    componentsPasswords.add((IRequiresPassword) node);
                set.add(id);
            }
        }
    }
    
    public List<IRequiresPassword> getRequirePasswords()
    {
        return componentsPasswords;
    }
}
