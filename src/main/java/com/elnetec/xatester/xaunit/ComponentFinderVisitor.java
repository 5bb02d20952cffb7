/*
 * Gathers the component nodes of an AST and the meta component data that belongs to them. Each
 * visited component records the node and its lowercased name. It then rescans the unit's meta
 * component data and adds every entry whose lowercased name has been seen so far, so the data set
 * grows as the traversal goes on. Results are read through the getters once the traversal is done.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.data.MComponentData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ComponentFinderVisitor implements IVisitor
{
    private final Set<String> componentNames = new HashSet<>();
    private final List<IComponent> components = new ArrayList<>();
    /**
     * This may be the caller's set, which is then filled in place. Because it is a set, an entry
     * matched by several components is kept only once.
     */
    private final Set<MComponentData> mComponentDatas;
    private final IXaUnit xaUnit;
    
    public ComponentFinderVisitor(IXaUnit xaUnit, Set<MComponentData> mComponentDatas)
    {
        this.xaUnit = xaUnit;
        this.mComponentDatas = mComponentDatas;
    }
    
    public ComponentFinderVisitor(IXaUnit xaUnit)
    {
        this.xaUnit = xaUnit;
        this.mComponentDatas = new HashSet<>();
    }
    
    @Override
    public void visit(IASTNode node)
    {
        if(node instanceof IComponent)
        {
            components.add((IComponent) node);
            String name = ((IComponent) node).getComponentName();
            componentNames.add(name.toLowerCase());
            
            // The whole list is rescanned on every component and matched against all names
            // collected so far, not just this component's name.
            for(MComponentData mComponentData : xaUnit.getMetaComponentData())
            {
                if(componentNames.contains(mComponentData.getName().toLowerCase()))
                {
                    mComponentDatas.add(mComponentData);
                }
            }
            return;
        }
    }
    
    public Set<MComponentData> getMComponentDatas()
    {
        return mComponentDatas;
    }
    
    public Set<String> getComponentNames()
    {
        return componentNames;
    }
    
    public List<IComponent> getComponents()
    {
        return components;
    }
    
    public List<IComponent> getComponents(String componentName)
    {
        List<IComponent> result = new ArrayList<>();
        for(IComponent component : components)
        {
            if(component.getComponentName().equalsIgnoreCase(componentName))
                result.add(component);
        }
        return result;
    }
}
