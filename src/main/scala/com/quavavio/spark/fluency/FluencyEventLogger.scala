/*
 * Sends event records through a Fluency buffer that flushes them to a Plazma logging endpoint over
 * HTTP. FluencyEventLogger passes each emit and close straight to the wrapped Fluency. newFluency
 * builds that Fluency from a MessagePack record formatter and an ingester whose sender is
 * FluencyPlazmaAPISender.
 */
package com.quavavio.spark.fluency

import com.quavavio.spark.TDEventLogger
import com.quavavio.spark.http.TDHttpClient
import com.quavavio.spark.plazma.PlazmaAPIConfig
import org.komamitsu.fluency.Fluency
import org.komamitsu.fluency.recordformat.MessagePackRecordFormatter
import org.komamitsu.fluency.quavavio.FluencyBuilderForQuavaVio
import org.komamitsu.fluency.quavavio.ingester.QuavaVioIngester

class FluencyEventLogger(fluency: Fluency) extends TDEventLogger {

  override def emit(tag: String, mapValue: Array[Byte], offset: Int, len: Int): Unit = {
    fluency.emit(tag, mapValue, offset, len)
  }
  override def close(): Unit = fluency.close()
}

object FluencyEventLogger {
  def newFluency(httpClient: TDHttpClient, plazmaAPIConfig: PlazmaAPIConfig): Fluency = {
    val builder = new FluencyBuilderForQuavaVio()
    // Buffered chunks are held for up to 30000 ms (30 s) before they are flushed to the sender.
    builder.setBufferChunkRetentionTimeMillis(30000)
    builder.buildFromIngester(
      new MessagePackRecordFormatter(),
      new QuavaVioIngester(
        new FluencyPlazmaAPISender(httpClient, plazmaAPIConfig)
      )
    )
  }

}
