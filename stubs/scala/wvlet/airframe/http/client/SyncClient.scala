// Stands in for the airframe http client module (wvlet.airframe.http.client.SyncClient and its backends), which no
// registry here serves. Written from this project's callers only.
package wvlet.airframe.http.client

import wvlet.airframe.control.ResultClass
import wvlet.airframe.http.{HttpClientConfig, HttpMultiMap, HttpStatus, ServerAddress}
import wvlet.airframe.http.HttpMessage.{Request, Response}
import wvlet.log.LogSupport

import java.io.InputStream
import java.net.{HttpURLConnection, URI}
import scala.jdk.CollectionConverters._

/**
  * Sends requests to one server through the retry context of its config: connection errors and 5xx / 429 answers are
  * retried while the context allows; any other answer (and the last 5xx / 429 one) is returned as a Response.
  */
abstract class SyncClient(serverAddress: ServerAddress, config: HttpClientConfig) extends AutoCloseable with LogSupport {

  protected def sendOnce(url: String, request: Request): Response

  /**
   * Unlike airframe's SyncClient.send, which throws for a non-successful answer once retries end,
   * this stub returns every answer as a Response, including 4xx and the last 5xx / 429, much as
   * airframe's sendSafe does.
   */
  def send(request: Request): Response = {
    val path = if (request.uri.startsWith("/")) request.uri else s"/${request.uri}"
    val url  = s"${serverAddress.uri}${path}"
    // 5xx / 429 answers are retried with the context's back-off; other errors as its classifier says
    val retryContext = config.retryContext.retryOn {
      case e: RetryableHttpStatus => ResultClass.retryableFailure(e)
      case e                      => config.retryContext.resultClassifier(e)
    }
    try {
      retryContext.run {
        val response = sendOnce(url, request)
        if (config.logging) {
          debug(s"${request.method} ${url}: ${response.statusCode}")
        }
        if (response.statusCode >= 500 || response.statusCode == 429) {
          throw new RetryableHttpStatus(response)
        }
        response
      }
    } catch {
      case e: RetryableHttpStatus => e.response
    }
  }

  override def close(): Unit = {}
}

private class RetryableHttpStatus(val response: Response)
    extends Exception(s"HTTP ${response.statusCode}: ${response.contentString}")

trait HttpClientBackend {
  def newSyncClient(serverAddress: ServerAddress, config: HttpClientConfig): SyncClient
}

/**
  * Uses java.net.http.HttpClient (any method, HTTP/1.1).
  */
object JavaHttpClientBackend extends HttpClientBackend {
  import java.net.http.{HttpClient, HttpRequest, HttpResponse}

  override def newSyncClient(serverAddress: ServerAddress, config: HttpClientConfig): SyncClient =
    new SyncClient(serverAddress, config) {
      private val client = HttpClient
        .newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(java.time.Duration.ofMillis(config.connectTimeout.toMillis))
        .build()

      override protected def sendOnce(url: String, request: Request): Response = {
        val builder = HttpRequest.newBuilder(URI.create(url))
        request.header.entries.foreach { case (k, v) => builder.header(k, v) }
        val body =
          if (request.contentBytes.isEmpty) HttpRequest.BodyPublishers.noBody()
          else HttpRequest.BodyPublishers.ofByteArray(request.contentBytes)
        builder.method(request.method, body)
        val resp = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        val headers = for ((k, vs) <- resp.headers().map().asScala.toSeq; v <- vs.asScala) yield k -> v
        Response(HttpStatus(resp.statusCode()), HttpMultiMap(headers), resp.body())
      }
    }
}

/**
  * Uses java.net.HttpURLConnection (the methods it supports: GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE).
  */
object URLConnectionClientBackend extends HttpClientBackend {
  override def newSyncClient(serverAddress: ServerAddress, config: HttpClientConfig): SyncClient =
    new SyncClient(serverAddress, config) {
      override protected def sendOnce(url: String, request: Request): Response = {
        val conn = new URI(url).toURL.openConnection().asInstanceOf[HttpURLConnection]
        try {
          conn.setConnectTimeout(config.connectTimeout.toMillis.toInt)
          conn.setInstanceFollowRedirects(false)
          conn.setRequestMethod(request.method)
          request.header.entries.foreach { case (k, v) => conn.addRequestProperty(k, v) }
          if (request.contentBytes.nonEmpty) {
            conn.setDoOutput(true)
            conn.setFixedLengthStreamingMode(request.contentBytes.length)
            val out = conn.getOutputStream
            try out.write(request.contentBytes)
            finally out.close()
          }
          val code = conn.getResponseCode
          val in: InputStream = if (code >= 400) conn.getErrorStream else conn.getInputStream
          val bytes =
            if (in == null) Array.emptyByteArray
            else
              try in.readAllBytes()
              finally in.close()
          val headers = for {
            (k, vs) <- conn.getHeaderFields.asScala.toSeq if k != null
            v       <- vs.asScala
          } yield k -> v
          Response(HttpStatus(code), HttpMultiMap(headers), bytes)
        } finally {
          conn.disconnect()
        }
      }
    }
}
