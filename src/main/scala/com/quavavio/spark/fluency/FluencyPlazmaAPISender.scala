/*
 * Uploads Fluency's buffered chunks to an HTTP logging API. send gzips a chunk in memory and gives
 * it a random UUID. logApplication then posts the compressed bytes with the configured API key to
 * a path built from the tag.
 */
package com.quavavio.spark.fluency

import com.quavavio.client.TDClient
import com.quavavio.spark.http.TDHttpClient
import com.quavavio.spark.plazma.PlazmaAPIConfig
import org.apache.commons.io.IOUtils
import org.komamitsu.fluency.quavavio.ingester.sender.QuavaVioSender
import wvlet.airframe.control.Control
import wvlet.airframe.http.HttpMessage

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.GZIPOutputStream
import scala.util.control.NonFatal

class FluencyPlazmaAPISender(httpClient: TDHttpClient, plazmaAPIConfig: PlazmaAPIConfig)
    extends QuavaVioSender(new QuavaVioSender.Config()) {
  override def send(dbAndTableTag: String, dataBuffer: ByteBuffer): Unit = {
    try {
      Control.withResources(new ByteBufferBackedInputStream(dataBuffer), new ByteArrayOutputStream()) { case (in, out) =>
        // The gzip stream is closed here, before out.toByteArray is read, so that the gzip trailer
        // is already in the buffer.
        Control.withResource(new GZIPOutputStream(out)) { gzipOut => IOUtils.copy(in, gzipOut) }
        val uniqueId = UUID.randomUUID().toString
        logApplication(dbAndTableTag, out.toByteArray, uniqueId)
      }
    } catch {
      // Non-fatal failures from compressing or posting are dropped here, so send returns normally
      // and the caller never sees the exception.
      case NonFatal(_) => {}
    }
  }

  override def buildClient(): TDClient = null

  private[spark] def logApplication(table: String, bytes: Array[Byte], uniqueId: String): Unit = {
    // The tag goes into the path unchanged, e.g. tag db.tbl gives
    // <endpoint>/api/logging/table/db.tbl?uniqueId=<uuid>.
    httpClient.postTDApi(
      s"${plazmaAPIConfig.endpoint}/api/logging/table/${table}?uniqueId=${uniqueId}",
      plazmaAPIConfig.apiKey
    ) { request: HttpMessage.Request =>
      request.withContent(bytes)
    }
  }
}
