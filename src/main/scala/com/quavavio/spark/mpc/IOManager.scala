package com.quavavio.spark.mpc

import java.io.{File, IOException, InputStream}
import java.nio.file.{Files, StandardCopyOption}

import com.quavavio.spark.TDServiceConfig
import com.quavavio.spark.http.JettyHttpChannel
import com.quavavio.spark.plazma.PlazmaUrl
import org.eclipse.jetty.client.api.{Request, Response}
import org.eclipse.jetty.http.{HttpHeader, HttpMethod}
import wvlet.log.LogSupport

/**
  * The I/O resources of a service instance: the streaming HTTP channel for partition files, started on first use
  */
class IOManager(config: TDServiceConfig) extends AutoCloseable {
  private var channel: Option[JettyHttpChannel] = None

  lazy val httpStorage: HttpStorage = synchronized {
    val c = new JettyHttpChannel(config)
    channel = Some(c)
    new HttpStorage(c)
  }

  override def close(): Unit = synchronized {
    channel.foreach(_.close())
    channel = None
  }
}

/**
  * Fetches partition files from their (pre-signed) URLs, whole or by byte range
  */
class HttpStorage(channel: JettyHttpChannel) extends LogSupport {

  def open(url: PlazmaUrl): InputStream = send(url, None)

  /**
    * The length bytes of the file starting at offset
    */
  def openRange(url: PlazmaUrl, offset: Long, length: Long): InputStream = {
    send(url, Some(s"bytes=${offset}-${offset + length - 1}"))
  }

  def download(url: PlazmaUrl, file: File): Unit = {
    debug(s"Downloading ${url}")
    val in = open(url)
    try {
      Files.copy(in, file.toPath, StandardCopyOption.REPLACE_EXISTING)
    } finally {
      in.close()
    }
  }

  private def send(url: PlazmaUrl, range: Option[String]): InputStream = {
    @volatile var status = 0
    val in = channel.sendStreamResponseRequest(
      HttpMethod.GET,
      url.objectUrl,
      contentType = None,
      requestBuilder = { (request: Request) =>
        range.foreach(r => request.header(HttpHeader.RANGE, r))
        request.onResponseBegin((response: Response) => status = response.getStatus)
      }
    )
    if (status / 100 != 2) {
      in.close()
      throw new IOException(s"Failed to read ${url}: HTTP status ${status}")
    }
    in
  }
}
