// Stands in for the service's fluency plug-in (its Ingester), which no registry serves;
// written from this project's callers.
package org.komamitsu.fluency.quavavio.ingester;

import org.komamitsu.fluency.ingester.Ingester;
import org.komamitsu.fluency.quavavio.ingester.sender.QuavaVioSender;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Hands each buffer that Fluency flushes for a tag to the sender, the tag naming the table. */
public class QuavaVioIngester implements Ingester {
    private final QuavaVioSender sender;

    public QuavaVioIngester(QuavaVioSender sender) {
        this.sender = sender;
    }

    @Override
    public void ingest(String tag, ByteBuffer dataBuffer) throws IOException {
        sender.send(tag, dataBuffer);
    }

    @Override
    public QuavaVioSender getSender() {
        return sender;
    }

    @Override
    public void close() throws IOException {
        sender.close();
    }
}
