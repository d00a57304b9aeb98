/*
 * Orders columns by where their names appear in a given list, putting listed columns first and
 * ordering unlisted ones by file size. With the list [time, a], time sorts before a, and both sort
 * before any other column.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.Column;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ColumnNamesComparator
        implements Comparator<Column>
{
    private final List<String> columnNames;
    private final Column.FileSizeComparator fileSizeComparator = new Column.FileSizeComparator();

    public ColumnNamesComparator(List<String> columnNames)
    {
        this.columnNames = Collections.unmodifiableList(columnNames);
    }

    @Override
    public int compare(Column a, Column b)
    {
        int indexA = columnNames.indexOf(a.getName().asBinaryValue().asString());
        int indexB = columnNames.indexOf(b.getName().asBinaryValue().asString());

        if (indexA < 0 && indexB < 0) {
            return fileSizeComparator.compare(a, b);
        }

        if (indexA < 0) {
            return 1;
        }

        if (indexB < 0) {
            return -1;
        }

        // Both indexes are non-negative here, so the subtraction cannot overflow.
        return indexA - indexB;
    }
}
