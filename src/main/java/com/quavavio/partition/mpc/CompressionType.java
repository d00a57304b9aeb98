/*
 * Compression codecs. getType matches constant names case-insensitively, and getCode gives the
 * lowercase code stored in block data.
 */
package com.quavavio.partition.mpc;

public enum CompressionType
{
    NONE("none"),
    GZIP("gzip")
    ;
    private final String code;

    CompressionType(String code)
    {
        this.code = code;
    }

    public static CompressionType getType(String typeName)
    {
        try {
            return valueOf(typeName.toUpperCase());
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Unknown compression type " + typeName);
        }
    }

    public String getCode()
    {
        return code;
    }
}
