/*
 * Mirrors zlib's z_stream structure in native memory through jnr-ffi, and loads the system zlib
 * library and its version pointer once, when the class initializes. The fields must stay in their
 * declared order, because Struct lays them out in that order to match the native layout. A caller
 * points the stream at input with set_in and at a direct output buffer with set_out, then passes
 * getPointer() to zlib calls. It checks their return codes with checkError and finally calls
 * dispose to release the struct memory.
 */
package com.quavavio.partition.mpc.filter.gzip;

import java.io.IOException;
import java.nio.ByteBuffer;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Struct;
import jnr.ffi.provider.BoundedMemoryIO;
import jnr.ffi.provider.ParameterFlags;
import jnr.ffi.provider.jffi.TransientNativeMemory;

public final class ZStream
        extends Struct
{
    private static jnr.ffi.Runtime runtime;

    private static Zlib zlib;

    private static jnr.ffi.Pointer zlibVersion;

    /**
     * Stays false when setting up the runtime, loading the library or reading its version throws
     * anything. Callers can test available() before constructing a stream, since the constructor
     * needs the runtime from that same initialization.
     */
    private static boolean available = false;

    static void initLibrary()
    {
        runtime = jnr.ffi.Runtime.getSystemRuntime();
        zlib = LibraryLoader.create(Zlib.class).load("z");
        zlibVersion = zlib.zlibVersion();
    }

    static {
        try {
            initLibrary();
            available = true;
        }
        catch (Throwable t) {
            // ignore this
            available = false;
        }
    }

    public static boolean available()
    {
        return available;
    }

    public static Zlib getZlib()
    {
        return zlib;
    }

    public static jnr.ffi.Pointer getZlibVersion()
    {
        return zlibVersion;
    }

    public Pointer next_in = new Pointer(); /* next input byte */

    public Unsigned32 avail_in = new Unsigned32();  /* number of bytes available at next_in */

    public UnsignedLong total_in = new UnsignedLong(); /* total number of input bytes read so far */

    public Pointer next_out = new Pointer(); /* next output byte should be put there */

    public Unsigned32 avail_out = new Unsigned32(); /* remaining free space at next_out */

    public UnsignedLong total_out = new UnsignedLong(); /* total number of bytes output so far */

    public UTF8StringRef msg = new UTF8StringRef();      /* last error message, NULL if no error */

    public Pointer internal_state = new Pointer(); /* not visible by applications */

    public Pointer zalloc = new Pointer();

    public Pointer zfree = new Pointer();

    public Pointer opaque = new Pointer();

    public Signed32 data_type = new Signed32();

    public UnsignedLong adler = new UnsignedLong();

    public UnsignedLong reserved = new UnsignedLong();

    /**
     * Field initializers run after super(runtime), so the Struct already has its runtime when
     * direct native memory is allocated for it here; this address is what zlib receives.
     */
    private jnr.ffi.Pointer pointer = getMemory(this, ParameterFlags.DIRECT);

    private ByteBuffer direct;

    private int size;

    {
        // Instance initializers run after the field initializers above, so every member is already
        // registered and the size covers the whole structure.
        size = size(this);
    }

    public ZStream()
    {
        super(runtime);
        // internal_state, zalloc and zfree start as null pointers; zlib treats null zalloc and
        // zfree as a request for its default allocator.
        internal_state.set(jnr.ffi.Pointer.wrap(runtime, 0L));
        zalloc.set(jnr.ffi.Pointer.wrap(runtime, 0L));
        zfree.set(jnr.ffi.Pointer.wrap(runtime, 0L));
        data_type.set(0);
        adler.set(0L);
        reserved.set(0L);
    }

    public jnr.ffi.Pointer getPointer()
    {
        return pointer;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * Heap buffers cannot be handed to zlib by address, so their bytes are copied into a reused
     * 1024-byte direct buffer, at most 1024 bytes per call. The return value tells how many bytes
     * were made available. For example, a heap buffer with 3000 bytes remaining yields 1024 and
     * the caller advances by that much, while 500 remaining yields the given size. The input's
     * position is left where it was.
     */
    public int set_in(ByteBuffer input, int size)
    {
        ByteBuffer in = input;
        int bufSize = size;
        if (!in.isDirect()) {
            if (direct == null) {
                direct = ByteBuffer.allocateDirect(1024);
            }
            else {
                // On reuse the buffer is reset to its full capacity, so the comparison below sees
                // 1024 again.
                direct.position(0);
                direct.limit(direct.capacity());
            }

            if (in.remaining() > direct.limit()) {
                bufSize = direct.limit();
                // The slice starts at the input's current position, and copying from it leaves the
                // input's own position unmoved.
                ByteBuffer dup = in.slice();
                dup.limit(bufSize);
                direct.put(dup);
            }
            else {
                int p = in.position();
                direct.put(in);
                // put advances the input, so its position is restored and the caller stays in
                // charge of consuming it.
                in.position(p);
            }
            direct.position(0);
            in = direct;
        }

        next_in.set(jnr.ffi.Pointer.wrap(runtime, in));
        avail_in.set(bufSize);
        return bufSize;
    }

    public int set_out(ByteBuffer output, int size)
    {
        // zlib writes straight into the buffer's memory, so the buffer must be direct.
        if (!output.isDirect()) {
            throw new IllegalArgumentException("only direct buffer is supported");
        }
        next_out.set(jnr.ffi.Pointer.wrap(runtime, output));
        avail_out.set(size);
        return size;
    }

    public void checkError(int result)
            throws IOException
    {
        // Any non-zero code becomes an IOException carrying zlib's msg text; zlib's Z_OK is zero.
        if (result != 0) {
            throw new IOException("zlib failed with code " + result + " : " + msg.get());
        }
    }

    public void dispose()
    {
        // Memory is released only when the struct is backed by transient native memory behind a
        // bounded view; any other backing is left alone.
        if (this.pointer instanceof BoundedMemoryIO) {
            jnr.ffi.Pointer delegated = ((BoundedMemoryIO) this.pointer).getDelegatedMemoryIO();
            if (delegated instanceof TransientNativeMemory) {
                ((TransientNativeMemory) delegated).dispose();
            }
        }
    }
}
