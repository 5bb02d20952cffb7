/*
 * Collects the distinct column paths found under a row item. The row's own path is built once.
 * Each complex data item that carries a value is turned into a path with the row's leading
 * segments stripped from the front.
 */
package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.DataPathConstructor;

import java.util.ArrayList;
import java.util.List;

public class DataItemsFinderVisitor implements IVisitor
{
    private final List<DataPath> columnPaths = new ArrayList<>();
    private final DataPath rowPath;
    
    public DataItemsFinderVisitor(IDataItem rowItem)
    {
        rowPath = DataPathConstructor.constructPath(rowItem);
    }
    
    @Override
    public void visit(IASTNode node)
    {
        if(node instanceof IDataItem)
        {
            IDataItem item = (IDataItem) node;
            // Simple items and items without a value add no column.
            if(!item.isSimple() && item.getValue().isPresent())
            {
                // column path relative to the row item
                DataPath path = DataPathConstructor.constructPath(item);
                // Strips from the front as many segments as the row path has.
                path = path.removeFirstSegment(rowPath.getSegments().length);
                // Duplicates are found by the path's equals, and first-seen order is kept.
                if(!columnPaths.contains(path))
                    columnPaths.add(path);
            }
        }
    }
    
    public List<DataPath> getColumnPaths()
    {
        return columnPaths;
    }
}
