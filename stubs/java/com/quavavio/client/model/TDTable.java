// Stands in for the hosted data service's Java client (table model), which no registry serves;
// written from this project's callers.
package com.quavavio.client.model;

import java.util.Collections;
import java.util.List;

/** A table as the service describes it. bucketCount is 0 for a plain (non-UDP) table. */
public class TDTable {
    private final String name;
    private final List<TDColumn> columns;
    private final int bucketCount;

    public TDTable(String name, List<TDColumn> columns, int bucketCount) {
        this.name = name;
        this.columns = Collections.unmodifiableList(columns);
        this.bucketCount = bucketCount;
    }

    public String getName() {
        return name;
    }

    public List<TDColumn> getColumns() {
        return columns;
    }

    public int getBucketCount() {
        return bucketCount;
    }

    @Override
    public String toString() {
        return "TDTable(" + name + ", " + columns + ", bucket_count=" + bucketCount + ")";
    }
}
