/*
 * Holds the codec stored in a header's block data, encoded as a one-element MessagePack array.
 * encodeHeader writes it via packTo, and Header.getSimpleBlockData reads it back via readFrom.
 */
package com.quavavio.partition.mpc;

import java.io.IOException;
import java.util.Objects;

import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;

public class SimpleBlockData
    implements Packable
{
    private final CompressionType compressionType;

    public SimpleBlockData(CompressionType compressionType)
    {
        Objects.requireNonNull(compressionType, "compressionType is null");
        this.compressionType = compressionType;
    }

    public static SimpleBlockData readFrom(MessageUnpacker unpacker)
            throws IOException
    {
        return readFrom(unpacker.unpackValue());
    }

    public static SimpleBlockData readFrom(Value blockData)
            throws IOException
    {
        ArrayValue blockDataArray = blockData.asArrayValue();
        // Exactly one element is accepted; an empty array or a longer one is rejected.
        if (blockDataArray.size() != 1) {
            throw new IOException("invalid SimpleBlockData format: " + blockDataArray);
        }

        Value compressionValue = blockDataArray.get(0);

        if (compressionValue.isNilValue()) {
            return new SimpleBlockData(CompressionType.NONE);
        }
        else {
            // An unknown code string fails in getType with IllegalArgumentException, not
            // IOException, and a non-nil value that is not a string fails in asStringValue.
            return new SimpleBlockData(CompressionType.getType(compressionValue.asStringValue().toString()));
        }
    }

    public CompressionType getCompressionCodec()
    {
        return compressionType;
    }

    @Override
    public void packTo(MessagePacker packer)
            throws IOException
    {
        packer.packArrayHeader(1);
        // NONE is written as nil, which readFrom maps back to NONE; a stored "none" string would
        // also read back as NONE through getType.
        if (compressionType == CompressionType.NONE) {
            packer.packNil();
        }
        else {
            packer.packString(compressionType.getCode());
        }
    }
}
