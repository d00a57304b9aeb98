package com.quavavio.partition.mpc.merge;

import java.util.Arrays;

/**
 * A map that stores long keys and a list of long values.
 */
class Long2LongsMap
{
    /** The keys (valid only for the first {@link #size} elements). */
    private transient long[] key;

    /** The values (valid only for the first {@link #size} elements). */
    private transient LongArrayList[] value;

    /** The number of valid entries. */
    private int size;

    public Long2LongsMap()
    {
        key = new long[0];
        value = new LongArrayList[0];
    }

    /**
     * Appends v to the key's list, adding the key when it is first seen. Keys keep insertion
     * order, so index i is the i-th distinct key. Lookup is a linear scan, so each put costs
     * O(size).
     */
    public void put(final long k, final long v)
    {
        // key exists
        final int pos = findKey(k);
        if (pos != -1) {
            value[pos].add(v);
            return;
        }

        // grow the array if needed
        if (size == key.length) {
            // Capacity goes 2, 4, 8 and so on.
            final long[] newKey = new long[size == 0 ? 2 : size * 2];
            final LongArrayList[] newValue = new LongArrayList[size == 0 ? 2 : size * 2];
            for (int i = size; i-- != 0; ) {
                newKey[i] = key[i];
                newValue[i] = value[i];
            }
            key = newKey;
            value = newValue;
        }
        key[size] = k;
        LongArrayList valueElements = value[size];
        if (valueElements == null) {
            valueElements = new LongArrayList();
            value[size] = valueElements;
        }
        valueElements.add(v);
        size++;
    }

    public int size()
    {
        return size;
    }

    /**
     * Returns a fresh array with the i-th key's values in insertion order.
     */
    public long[] getValueAt(int i)
    {
        return value[i].toArray();
    }

    private int findKey(long k)
    {
        final long[] key = this.key;
        int i = size;
        while (i-- != 0) {
            if (key[i] == k) {
                return i;
            }
        }
        return -1;
    }

    private static class LongArrayList
    {
        protected transient long[] array;

        /** The current number of elements in this list. */
        protected int size;

        public LongArrayList()
        {
            array = new long[16];
        }

        public boolean add(final long k)
        {
            grow(array, size + 1, size);
            array[size++] = k;
            return true;
        }

        private void grow(long[] source, int minCapacity, int growSize)
        {
            if (minCapacity > source.length) {
                // Doubles the capacity, or uses at least minCapacity, capped at Integer.MAX_VALUE
                // - 8; for example 16 grows to 32.
                final long[] newArray = new long[(int) Math.min(Math.max(2L * source.length, minCapacity), Integer.MAX_VALUE - 8)];
                System.arraycopy(source, 0, newArray, 0, growSize);
                array = newArray;
            }
        }

        public long[] toArray()
        {
            return Arrays.copyOf(array, size);
        }
    }
}
