/*
 * Sends HTTP requests through airframe-http synchronous clients and caches one client per server
 * address, so later calls to the same host reuse it. sendRequest keeps only the path and query of
 * the URI, adds common headers, applies the caller's builder, and then sends through the cached
 * client for that host. withRetryer returns a new channel with its own empty cache and leaves this
 * one unchanged. close shuts down every cached client.
 */
package com.quavavio.spark.http

import com.quavavio.spark.getVersion
import com.quavavio.spark.TDServiceConfig
import wvlet.airframe.control.Retry.RetryContext
import wvlet.airframe.http.HttpMessage.{Request, Response}
import wvlet.airframe.http.client.{SyncClient, URLConnectionClientBackend}
import wvlet.airframe.http.{Http, ServerAddress}
import wvlet.log.LogSupport

import java.net.URI
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.Duration

/**
  * An InternalHttpChannel implementation backed by airframe-http sync clients, cached per server address
  */
class JDKHttpChannel(config: TDServiceConfig, httpRequestRetryer: RetryContext = TDHttpClient.defaultRetryer)
    extends InternalHttpChannel
    with AutoCloseable
    with LogSupport {
  import scala.jdk.CollectionConverters._

  /**
   * Keyed by ServerAddress.toString and backed by a ConcurrentHashMap, so parallel callers can
   * share it.
   */
  private val clientCache: scala.collection.mutable.Map[String, SyncClient] =
    new java.util.concurrent.ConcurrentHashMap[String, SyncClient]().asScala

  override def close(): Unit = {
    clientCache.values.foreach { x =>
      x.close()
    }
  }

  override def withRetryer(retryer: RetryContext): JDKHttpChannel = {
    new JDKHttpChannel(config, retryer)
  }

  private def getClientForUrl(url: String): SyncClient = {
    def newClient(serverAddress: ServerAddress): SyncClient = {
      var c = Http.client
        .withRetryContext { x =>
          httpRequestRetryer
        }
        .withConnectTimeout(Duration(config.idleTimeout.getOrElse(90L), TimeUnit.SECONDS))
        .noLogging

      // Java 8 compat support
      sys.props
        .get("java.version")
        .filter(_.startsWith("1.8."))
        .foreach { _ =>
          // On Java 8, where java.version starts with 1.8., the URLConnection backend replaces the
          // default one.
          c = c.withBackend(URLConnectionClientBackend)
        }

      c.newSyncClient(serverAddress.hostAndPort)
    }

    val serverAddress = ServerAddress(url)
    clientCache.getOrElseUpdate(serverAddress.toString, newClient(serverAddress))
  }

  private def setCommonHeader(
      request: Request,
      apikey: Option[String] = None,
      contentType: Option[String] = Some("application/json")
  ): Request = {
    var req = request
      .withUserAgent(s"td-spark-${getVersion()}")
    contentType.foreach(x => req = req.withContentType(x))
    // An apikey k produces the header Authorization: TD1 k, and None adds no header.
    apikey.foreach(x => req = req.withAuthorization(s"TD1 ${x}"))
    req
  }

  override def sendRequest(
      method: String,
      uri: String,
      apikey: Option[String],
      contentType: Option[String],
      requestBuilder: Request => Request,
      // TODO: Use this
      bufferSize: Int
  ): Response = {
    val u     = new URI(uri)
    val path  = u.getPath
    val query = Option(u.getRawQuery).map(x => s"?${x}").getOrElse("")

    var req = Http.request(method, s"${path}${query}")

    req = setCommonHeader(req, apikey, contentType)
    // The builder runs after the common headers, so it can override them.
    req = requestBuilder(req)

    val client = getClientForUrl(uri)
    client.send(req)
  }

}
