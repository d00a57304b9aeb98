package com.quavavio.partition.bucket;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A block of key values (long or string) with a deterministic 64-bit hash per position, from which
 * the bucket of a row is computed.
 */
public abstract class BucketBlock
        implements Serializable
{
    public static BucketBlock ofLongs(long[] values)
    {
        return new LongBucketBlock(values);
    }

    public static BucketBlock ofStrings(String[] values)
    {
        return new StringBucketBlock(values);
    }

    public abstract int size();

    public abstract long hash(int position);

    /**
     * The 64-bit finalizer of MurmurHash3.
     */
    static long mix64(long v)
    {
        v ^= v >>> 33;
        v *= 0xff51afd7ed558ccdL;
        v ^= v >>> 33;
        v *= 0xc4ceb9fe1a85ec53L;
        v ^= v >>> 33;
        return v;
    }

    private static final class LongBucketBlock
            extends BucketBlock
    {
        private final long[] values;

        LongBucketBlock(long[] values)
        {
            this.values = values;
        }

        @Override
        public int size()
        {
            return values.length;
        }

        @Override
        public long hash(int position)
        {
            return mix64(values[position]);
        }
    }

    private static final class StringBucketBlock
            extends BucketBlock
    {
        private final String[] values;

        StringBucketBlock(String[] values)
        {
            this.values = values;
        }

        @Override
        public int size()
        {
            return values.length;
        }

        @Override
        public long hash(int position)
        {
            String v = values[position];
            if (v == null) {
                return 0;
            }
            // FNV-1a over the UTF-8 bytes, then mixed
            long h = 0xcbf29ce484222325L;
            for (byte b : v.getBytes(StandardCharsets.UTF_8)) {
                h ^= (b & 0xff);
                h *= 0x100000001b3L;
            }
            return mix64(h);
        }
    }
}
