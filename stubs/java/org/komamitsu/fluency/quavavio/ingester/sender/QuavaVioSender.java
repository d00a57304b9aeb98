// Stands in for the service's fluency plug-in (its Sender), which no registry serves;
// written from this project's callers.
package org.komamitsu.fluency.quavavio.ingester.sender;

import com.quavavio.client.TDClient;
import org.komamitsu.fluency.ingester.sender.Sender;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Sends one flushed buffer of msgpack records for a tag (the table name). Subclasses say how the buffer
 * travels (send) and which TDClient, if any, they use (buildClient).
 */
public abstract class QuavaVioSender implements Sender, Closeable {
    /** Sender settings; this project uses the defaults only. */
    public static class Config {
        public Config() {
        }
    }

    protected final Config config;

    public QuavaVioSender(Config config) {
        this.config = config;
    }

    public abstract void send(String tag, ByteBuffer dataBuffer) throws IOException;

    public abstract TDClient buildClient();

    /** The base sender holds no connection of its own; subclasses release what they open. */
    @Override
    public void close() throws IOException {
    }
}
