// Stands in for the service's fluency plug-in (its FluencyBuilder), which no registry serves;
// written from this project's callers.
package org.komamitsu.fluency.quavavio;

import org.komamitsu.fluency.FluencyBuilder;

/**
 * Builds a Fluency that hands its flushed buffers to a QuavaVioIngester. The settings this project uses
 * (setBufferChunkRetentionTimeMillis, buildFromIngester) are fluency-core's own.
 */
public class FluencyBuilderForQuavaVio extends FluencyBuilder {
    public FluencyBuilderForQuavaVio() {
        super();
    }
}
