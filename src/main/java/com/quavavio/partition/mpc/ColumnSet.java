/*
 * ColumnSet interns columns by name. get returns the existing Column with an equal name, or
 * appends a new one whose index is its list position, so indexes run from 0 to size-1 in
 * first-seen order. find begins just after the last hit, so names that arrive in the same order
 * every time match on the first comparison.
 */
package com.quavavio.partition.mpc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.msgpack.value.Value;

public class ColumnSet
    implements Iterable<Column>
{
    private final List<Column> cols;
    private int findFrom;

    public ColumnSet()
    {
        this.cols = new ArrayList<>();
    }

    public Column get(Value name)
    {
        Column col = find(name);
        if (col != null) {
            return col;
        }
        else {
            Column newCol = new Column(name, cols.size());
            cols.add(newCol);
            return newCol;
        }
    }

    private Column find(Value name)
    {
        for (int i = 0; i < cols.size(); i++) {
            // For example, with 3 columns and the last hit at index 2, findFrom is 3 and i=0 wraps
            // to 0. An empty list skips the loop, so there is no modulo by zero.
            int index = (findFrom + i) % cols.size();
            Column column = cols.get(index);
            if (column.getName().equals(name)) {
                findFrom = index + 1;
                return column;
            }
        }

        return null;
    }

    public int size()
    {
        return cols.size();
    }

    @Override
    public Iterator<Column> iterator()
    {
        return cols.iterator();
    }

    public Column[] toArray()
    {
        return cols.toArray(new Column[0]);
    }
}
