// Stands in for the hosted data service's Java client (column model), which no registry serves;
// written from this project's callers.
package com.quavavio.client.model;

import java.io.Serializable;
import java.util.Objects;

/** A table column: name, type and whether it is a partition (bucketing) key. */
public class TDColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final TDColumnType type;
    private final boolean partitionKey;

    public TDColumn(String name, TDColumnType type) {
        this(name, type, false);
    }

    public TDColumn(String name, TDColumnType type, boolean partitionKey) {
        this.name = name;
        this.type = type;
        this.partitionKey = partitionKey;
    }

    public String getName() {
        return name;
    }

    public TDColumnType getType() {
        return type;
    }

    public boolean isPartitionKey() {
        return partitionKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TDColumn)) {
            return false;
        }
        TDColumn that = (TDColumn) o;
        return partitionKey == that.partitionKey && Objects.equals(name, that.name) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, partitionKey);
    }

    @Override
    public String toString() {
        return name + ":" + type + (partitionKey ? " (key)" : "");
    }
}
