package com.quavavio.partition.mpc.merge;

/**
 * Record count and index key range of a file. While no key is added the range is empty: first is
 * greater than last.
 */
public class TimeIndexData
{
    private long recordCount;
    private long firstIndexKey = Long.MAX_VALUE;
    private long lastIndexKey = Long.MIN_VALUE;

    public long getRecordCount()
    {
        return recordCount;
    }

    public void addRecordCount(long count)
    {
        recordCount += count;
    }

    public void updateIndexRange(long indexKey)
    {
        firstIndexKey = Math.min(firstIndexKey, indexKey);
        lastIndexKey = Math.max(lastIndexKey, indexKey);
    }

    public long getFirstIndexKey()
    {
        return firstIndexKey;
    }

    public long getLastIndexKey()
    {
        return lastIndexKey;
    }
}
