/*
 * Reads and writes a container header made of 4 magic bytes, a 4-byte big-endian length, and a
 * MessagePack array [block type, block data, metadata, index type], followed by a variable-length
 * index block. Reading starts with a guessed buffer. parseHeader and readColumnInfo throw
 * InsufficientHeaderLengthException with the byte count they need, and the read loop grows the
 * buffer and fetches only the missing tail. Index entry 0 is the size of the gzip'd column-name
 * block that follows the header. Later entries are per-column data sizes, which readColumnInfo
 * turns into consecutive offsets. encodeHeader writes the same layout that parseHeader reads.
 */
package com.quavavio.partition.mpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;

public class MPCFile
{
    // byte[] control characters: \xC6 M P \n
    public static final byte[] CONTAINER_MAGIC = new byte[]{(byte) 0xC6, 'M', 'P', '\n'};

    public static final byte[] BLOCK_MAGIC = new byte[]{'M', 'P', 'C', '1'};

    /**
     * The 4 magic bytes plus the 4 length bytes that precede the MessagePack header.
     */
    private static final int MAGIC_HEADER_SIZE = 8;

    protected MPCFile() {}

    public static Header readHeader(ReadableByteChannel channel, long size)
            throws IOException
    {
        // readColumns is false here, so only header bytes are needed and the column list stays
        // null.
        return readHeaderAndColumnInfo(channel, size, false).header;
    }

    public static HeaderAndColumnInfo readHeaderAndColumnInfo(ReadableByteChannel channel, long size)
            throws IOException
    {
        return readHeaderAndColumnInfo(channel, size, true);
    }

    private static HeaderAndColumnInfo readHeaderAndColumnInfo(ReadableByteChannel channel, long size, boolean readColumns)
            throws IOException
    {
        // Set once an exact header size has been requested; a further shortfall is then an error
        boolean exactSizeRequested = false;
        // The first guess is 1024 bytes, or the whole file if it is smaller; a 300-byte file gets
        // a 300-byte buffer.
        int headerSize = (int) Math.min(size, Header.EXPECTED_MAX_HEADER_SIZE);
        byte[] headerBuf = new byte[headerSize];
        int readBytes = 0;
        while (true) {
            try {
                // Only bytes after readBytes are fetched, so after a resize the copied prefix is
                // not read again; the channel must still be positioned right after them.
                readFully(channel, headerBuf, readBytes, headerBuf.length - readBytes);
                readBytes = headerBuf.length;
                // parseHeader asks for more when the header length exceeds the buffer, and
                // readColumnInfo asks, exactly, when the column-name block is not fully buffered.
                Header header = Header.parseHeader(headerBuf, size);
                ArrayList<ColumnInfo> columnList = null;
                if (readColumns) {
                    columnList = header.readColumnInfo(headerBuf);
                }

                return new HeaderAndColumnInfo(header, columnList);
            }
            catch (InsufficientHeaderLengthException e) {
                // If the buffer is already past size minus 8, the retry is refused; a 100-byte
                // file's 100-byte first buffer fails here on any shortfall.
                if (size - MAGIC_HEADER_SIZE < headerSize) {
                    throw new EOFException(String.format("insufficient header size: expected %,d, but the input file has %,d bytes", headerSize + MAGIC_HEADER_SIZE, size));
                }

                // A second shortfall after an exact request means the header's own sizes disagree,
                // so the loop stops instead of repeating.
                if (exactSizeRequested) {
                    throw new IOException(String.format("Failed to read header: header size: %,d (current read size:%,d)", e.getExpectedHeaderSize(), headerSize));
                }
                // A negative request, or one past the file length, can never be satisfied.
                if (e.getExpectedHeaderSize() < 0 || e.getExpectedHeaderSize() > size) {
                    throw new EOFException(String.format("insufficient header size: expected %,d, but the input file has %,d bytes", e.getExpectedHeaderSize(), size));
                }
                headerSize = e.getExpectedHeaderSize();
                // A non-exact request may be followed by one more round; for example, parseHeader
                // asks for 1500 bytes and readColumnInfo then asks for exactly 1800.
                exactSizeRequested = e.isExactSize();
                byte[] tmp = new byte[headerSize];
                // Requests always exceed the current buffer, so the old bytes fit at the front and
                // readBytes marks where the next read continues.
                System.arraycopy(headerBuf, 0, tmp, 0, headerBuf.length);
                headerBuf = tmp;
            }
        }
    }

    public static byte[] writeHeader(byte[] blockType, SimpleBlockData blockData, Packable metadata, int indexType, long[] headerIndex)
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The returned bytes include the magic and the length prefix, ready to place at the start
        // of a file.
        Header.encodeHeader(out, blockType, blockData, metadata, indexType, headerIndex);
        return out.toByteArray();
    }

    private static int readFully(ReadableByteChannel channel, byte[] buffer)
            throws IOException
    {
        return readFully(channel, buffer, 0, buffer.length);
    }

    private static int readFully(ReadableByteChannel channel, byte[] buffer, int offset, int length)
            throws IOException
    {
        ByteBuffer buf = ByteBuffer.wrap(buffer, offset, length);
        int totalReadBytes = 0;
        // A channel read may return fewer bytes than remain, so the loop keeps reading; end of
        // stream (-1) raises EOFException rather than leaving a partly filled buffer.
        while (buf.hasRemaining()) {
            int readBytes = channel.read(buf);

            if (readBytes < 0) {
                throw new EOFException();
            }

            totalReadBytes += readBytes;
        }

        return totalReadBytes;
    }

    /**
     * No bounds checks here; parseHeader compares 4 bytes only after ensuring the input has at
     * least 8.
     */
    private static boolean bytesEquals(byte[] buffer, int bufPos, byte[] another, int anotherPos, int length)
    {
        for (int i = 0; i < length; i++) {
            if (buffer[bufPos + i] != another[anotherPos + i]) {
                return false;
            }
        }
        return true;
    }

    public static class HeaderAndColumnInfo
    {
        private final Header header;
        private final ArrayList<ColumnInfo> columnList;

        public HeaderAndColumnInfo(Header header, ArrayList<ColumnInfo> columnList)
        {
            this.header = header;
            this.columnList = columnList;
        }

        public Header getHeader()
        {
            return header;
        }

        public ArrayList<ColumnInfo> getColumnList()
        {
            return columnList;
        }
    }

    public static class InvalidMPCFormatException
            extends IOException
    {
        public InvalidMPCFormatException(String s)
        {
            super(s);
        }
    }

    /**
     * expectedHeaderSize counts bytes from the start of the file, including the 8-byte prefix.
     * isExact marks the number as final, so a later shortfall is an error.
     */
    public static class InsufficientHeaderLengthException
            extends IOException
    {
        private final int expectedHeaderSize;
        private final boolean isExact;

        public InsufficientHeaderLengthException(int expectedHeaderSize, boolean isExact)
        {
            this.expectedHeaderSize = expectedHeaderSize;
            this.isExact = isExact;
        }

        public boolean isExactSize()
        {
            return isExact;
        }

        public int getExpectedHeaderSize()
        {
            return expectedHeaderSize;
        }
    }

    public static class Header
    {
        /**
         * The only index type parseHeader accepts.
         */
        public static final int INDEX = 0;
        public static final int EXPECTED_MAX_HEADER_SIZE = 1024;
        private final byte[] blockType;
        private final Value blockData;
        private final Value metadata;
        private final int indexType;
        private final long[] headerIndex;
        /**
         * dataOffset is 8 plus the header length, the first byte after the header array and index
         * block.
         */
        private final int dataOffset;

        public Header(byte[] blockType, Value blockData, Value metadata, int indexType, long[] headerIndex, int dataOffset)
        {
            this.blockType = blockType;
            this.blockData = blockData;
            this.metadata = metadata;
            this.indexType = indexType;
            this.headerIndex = headerIndex;
            this.dataOffset = dataOffset;
        }

        public static Header parseHeader(byte[] input, long fileSize)
                throws IOException
        {
            if (input.length < MAGIC_HEADER_SIZE) {
                // Too short even for the prefix, so it asks for 8 bytes with a non-exact request.
                throw new InsufficientHeaderLengthException(MAGIC_HEADER_SIZE, false);
            }

            if (!bytesEquals(input, 0, CONTAINER_MAGIC, 0, 4)) {
                throw new InvalidMPCFormatException(String.format("Unknown container type: '%s'", new String(input, 0, 4, MessagePack.UTF8)));
            }

            ByteBuffer buf = ByteBuffer.wrap(input, 4, 4);
            int headerLength = buf.getInt();

            // The upper bound keeps headerLength + 8 within int range for the later sums.
            if (headerLength < 0 || headerLength > Integer.MAX_VALUE - MAGIC_HEADER_SIZE) {
                throw new InvalidMPCFormatException("Invalid header length " + headerLength);
            }

            // For example, headerLength 2000 with 1024 bytes buffered requests 2008.
            if (headerLength > input.length - MAGIC_HEADER_SIZE) {
                throw new InsufficientHeaderLengthException(headerLength + MAGIC_HEADER_SIZE, false);
            }

            // The unpacker sees only headerLength bytes after the prefix, so it cannot read into
            // the data that follows.
            MessageUnpacker mpcHeaderUnpacker = MessagePack.newDefaultUnpacker(input, MAGIC_HEADER_SIZE, headerLength);
            Value unpacked = mpcHeaderUnpacker.unpackValue();
            ArrayValue headerValue = unpacked.asArrayValue();

            // At least 4 elements are required; any extra elements are ignored.
            if (headerValue.size() < 4) {
                throw new InvalidMPCFormatException("invalid header format: array size = " + headerValue.size());
            }

            byte[] type = headerValue.get(0).asRawValue().asByteArray();
            Value blockData = headerValue.get(1);
            Value metadata = headerValue.get(2);
            int indexType = headerValue.get(3).asIntegerValue().asInt();

            // The block type must match BLOCK_MAGIC byte for byte.
            if (!Arrays.equals(type, BLOCK_MAGIC)) {
                throw new InvalidMPCFormatException(String.format("Unknown block type '%s'", new String(type)));
            }

            int dataCursor = headerLength + MAGIC_HEADER_SIZE;
            // The index block is the part of headerLength the array did not consume; for example,
            // headerLength 40 with a 37-byte array leaves 3 index bytes at offsets 45 to 47, with
            // dataCursor 48.
            int indexBlockLen = headerLength - (int) mpcHeaderUnpacker.getTotalReadBytes();

            long[] headerIndex = parseIndexBlock(input, dataCursor - indexBlockLen, indexBlockLen);

            // Any other index type falls through to the exception below.
            if (indexType == INDEX) {
                if (headerIndex.length == 0) {
                    // If no indexes are written in the header, the block data occupies the whole remaining entry
                    headerIndex = new long[] {fileSize - dataCursor};
                }
                return new Header(type, blockData, metadata, indexType, headerIndex, dataCursor);
            }

            throw new InvalidMPCFormatException("Unknown index type " + indexType);
        }

        public static void encodeIndexBlock(OutputStream out, long[] indexBlock)
                throws IOException
        {
            // Nine 7-bit groups hold 63 bits, enough for any non-negative long.
            byte[] buf = new byte[9];
            // 7 bits per byte, most significant group first; the high bit marks the last byte of a value
            for (long v : indexBlock) {
                int pos = buf.length - 1;
                int dataLen = 0;
                // Tracing 300: 44 goes into buf[8], then 2 into buf[7], and the marker turns
                // buf[8] into 0xAC, so 0x02 0xAC is written. A zero entry encodes as 0x80, which
                // parseIndexBlock treats as the end, so only positive entries round-trip.
                do {
                    buf[pos - dataLen] = (byte) (v & 0x7FL);      // lower 7-bits
                    ++dataLen;
                    v = v >> 7;
                }
                while (v > 0);
                buf[pos] |= 0x80;       // mark the last byte
                // Writes from the first filled slot through buf[8].
                out.write(buf, pos + 1 - dataLen, dataLen);
            }
        }

        public static long[] parseIndexBlock(byte[] input)
                throws IOException
        {
            return parseIndexBlock(input, 0, input.length);
        }

        public static long[] parseIndexBlock(byte[] input, int pos, int len)
                throws IOException
        {
            // Every value takes at least one byte, so len entries is an upper bound; the result is
            // trimmed to resCount below.
            long[] result = new long[len];
            int resCount = 0;
            long curValue = 0L;
            for (int i = pos; i < pos + len; ++i) {
                byte b = input[i];
                // Java bytes are signed, so a byte with its high bit set is negative.
                if (b < 0) {
                    // Reached the last byte of the value
                    curValue = (curValue << 7) | (b & 0x7F);
                    if (curValue == 0) {
                        // A zero value terminates the index block
                        break;
                    }
                    else if (curValue < 0) {
                        throw new InvalidMPCFormatException("Invalid index format");
                    }
                    result[resCount++] = curValue;
                    curValue = 0;
                }
                else {
                    // An unmarked byte appends 7 more bits; unmarked bytes left at the end of the
                    // block add no entry.
                    curValue = (curValue << 7) | b;
                }
            }
            long[] res = new long[resCount];
            System.arraycopy(result, 0, res, 0, resCount);
            return res;
        }

        public static int encodeHeader(OutputStream out, byte[] blockType, SimpleBlockData blockData, Packable metadata, int indexType, long[] headerIndex)
                throws IOException
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            MessagePacker packer = MessagePack.newDefaultPacker(buf);
            // The array has exactly the 4 elements parseHeader requires.
            packer.packArrayHeader(4);
            {   // header is [block_type, block_data, meta_data, index_type]
                // The block type bytes are written verbatim as a raw string, which parseHeader
                // reads back via asRawValue.
                packer.packRawStringHeader(blockType.length);
                packer.writePayload(blockType);
                blockData.packTo(packer);
                if (metadata == null) {
                    // Null metadata is written as an empty array, so the array always has 4
                    // elements.
                    packer.packArrayHeader(0);
                }
                else {
                    metadata.packTo(packer);
                }
                packer.packInt(indexType);
                // On read, an empty index block becomes one entry spanning the rest of the file,
                // so a single entry is expected to equal that remainder.
                if (headerIndex.length > 1) {
                    // The index block is written only when there is more than one entry
                    packer.flush();
                    encodeIndexBlock(buf, headerIndex);
                }
            }
            packer.close();
            byte[] header = buf.toByteArray();
            // The big-endian length covers the array plus the index block, which is what
            // parseHeader reads with getInt.
            ByteBuffer lenBuf = ByteBuffer.wrap(new byte[4]).putInt(header.length);
            out.write(CONTAINER_MAGIC);
            out.write(lenBuf.array());
            out.write(header);
            // The returned size excludes the 8-byte prefix.
            return header.length;
        }

        public byte[] getBlockType()
        {
            return blockType;
        }

        public Value getBlockData()
        {
            return blockData;
        }

        public SimpleBlockData getSimpleBlockData()
                throws IOException
        {
            return SimpleBlockData.readFrom(blockData);
        }

        public int getIndexType()
        {
            return indexType;
        }

        public long[] getHeaderIndex()
        {
            return headerIndex;
        }

        public Value getMetadata()
        {
            return metadata;
        }

        public int getDataOffset()
        {
            return dataOffset;
        }

        private int getColumnNameBlockSize()
                throws InvalidMPCFormatException
        {
            // parseHeader always leaves at least one entry for index type 0, so entry 0 exists.
            long size = headerIndex[0];

            if (size > Integer.MAX_VALUE) {
                throw new InvalidMPCFormatException("The header size should be less than 2GB (2^31-1)");
            }

            return (int) size;
        }

        public ArrayList<ColumnInfo> readColumnInfo(byte[] headerBuf)
                throws IOException
        {
            int columnNameBlockSize = getColumnNameBlockSize();
            // The sum is done in long so a large name block cannot wrap int before the check.
            if ((long) dataOffset + columnNameBlockSize > Integer.MAX_VALUE) {
                throw new InvalidMPCFormatException("The header size should be less than 2GB (2^31-1)");
            }
            // For example, dataOffset 48 with a 500-byte name block needs 548 buffered bytes; the
            // request is exact.
            if (headerBuf.length < dataOffset + columnNameBlockSize) {
                throw new InsufficientHeaderLengthException(dataOffset + columnNameBlockSize, true);
            }

            ArrayList<byte[]> columnNames = ColumnInfo.parseColumnNamesBlock(headerBuf, dataOffset, columnNameBlockSize);
            // A zero-size name block yields no columns, whatever sizes follow in the index.
            if (columnNames.isEmpty()) {
                return new ArrayList<>();
            }
            // More names than data sizes is allowed, and the extra names get no ColumnInfo; more
            // sizes than names is rejected.
            if (headerIndex.length - 1 > columnNames.size()) {
                throw new InvalidMPCFormatException(String.format("Invalid index format: %d column entries for %d column names", headerIndex.length - 1, columnNames.size()));
            }
            // Column data follows the name block in index order; for example, dataOffset 48 and
            // index [500, 100, 200] give offsets 548 and 648.
            long dataPos = dataOffset + columnNameBlockSize;
            ArrayList<ColumnInfo> cinfoList = new ArrayList<>();
            for (int i = 1; i < headerIndex.length; i++) {
                long cdataSize = headerIndex[i];
                ColumnInfo cinfo = new ColumnInfo(columnNames.get(i - 1), dataPos, cdataSize);
                dataPos += cdataSize;
                cinfoList.add(cinfo);
            }

            return cinfoList;
        }

        @Override
        public String toString()
        {
            return "Header{" +
                    "blockType=" + Arrays.toString(blockType) +
                    ", blockData=" + blockData +
                    ", metadata=" + metadata +
                    ", indexType=" + indexType +
                    ", headerIndex=" + Arrays.toString(headerIndex) +
                    ", dataOffset=" + dataOffset +
                    '}';
        }
    }

    public static class ColumnInfo
    {
        private final byte[] name;
        private final long offset;
        private final long size;

        /**
         * Starts false and is only ever set to true by setOpened.
         */
        private boolean opened;

        public ColumnInfo(byte[] name, long offset, long size)
        {
            this.name = name;
            this.offset = offset;
            this.size = size;
            this.opened = false;
        }

        public static ArrayList<byte[]> parseColumnNamesBlock(byte[] headerBuf, int nameBlockOffset, int nameBlockSize)
                throws IOException
        {
            ArrayList<byte[]> names = new ArrayList<>();
            if (nameBlockSize == 0) {
                return names;
            }
            // The name block is a gzip stream of consecutive raw strings, read until the
            // decompressed stream ends.
            MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(
                    new GZIPInputStream(new ByteArrayInputStream(headerBuf, nameBlockOffset, nameBlockSize))
            );

            while (unpacker.hasNext()) {
                int nameLen = unpacker.unpackRawStringHeader();
                byte[] name = new byte[nameLen];
                unpacker.readPayload(name);
                names.add(name);
            }
            unpacker.close();

            return names;
        }

        public byte[] getName()
        {
            return name;
        }

        public long getOffset()
        {
            return offset;
        }

        public long getSize()
        {
            return size;
        }

        public void setOpened()
        {
            this.opened = true;
        }

        public boolean isOpened()
        {
            return opened;
        }

        @Override
        public String toString()
        {
            // new String(name) decodes with the platform default charset.
            return String.format("cinfo={name=%s, offset=%d, size=%d, opened=%b}",
                    new String(name),
                    offset,
                    size,
                    opened
                );
        }
    }
}
