/*
 * Sends HTTP requests through a single started Jetty client, running each attempt inside an
 * airframe retry policy. Every attempt builds a fresh request, adds user-agent, optional
 * content-type and optional TD1 authorization headers, then applies the caller's builder. It then
 * blocks until either the whole buffered response or just the headers arrive. A failed wait aborts
 * the request and rethrows, so the retryer can decide whether to try again; close stops the
 * client.
 */
package com.quavavio.spark.http

import java.io.InputStream
import java.util.concurrent.TimeUnit
import com.quavavio.spark.{TDServiceConfig, getVersion}
import org.eclipse.jetty.client.HttpClient
import org.eclipse.jetty.client.api.{ContentResponse, Request}
import org.eclipse.jetty.client.util.{FutureResponseListener, InputStreamResponseListener}
import org.eclipse.jetty.http.{HttpHeader, HttpMethod}
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool
import wvlet.airframe.control.Retry.RetryContext

class JettyHttpChannel(config: TDServiceConfig, httpRequestRetryer: RetryContext = TDHttpClient.defaultRetryer)
    extends AutoCloseable {
  /**
   * Started at construction and owned by this channel alone, so each instance must be closed.
   */
  private val jettyHttpClient = JettyHttpChannel.newInternalHttpClient(config)

  override def close(): Unit = {
    jettyHttpClient.stop()
  }

  def withRetryer(retryer: RetryContext): JettyHttpChannel = {
    // Builds a whole new channel, which starts a second Jetty client; the original still needs its
    // own close.
    new JettyHttpChannel(config, retryer)
  }

  private def setCommonHeader(
      request: Request,
      apikey: Option[String] = None,
      contentType: Option[String] = Some("application/json")
  ): Request = {
    request.header(HttpHeader.USER_AGENT, "td-spark-" + getVersion)
    contentType.foreach { x =>
      request.header(HttpHeader.CONTENT_TYPE, x)
    }
    apikey.foreach { x =>
      request.header(HttpHeader.AUTHORIZATION, s"TD1 ${x}")
    }
    request
  }

  def sendStreamResponseRequest(
      method: HttpMethod,
      uri: String,
      apikey: Option[String] = None,
      contentType: Option[String] = Some("application/json"),
      requestBuilder: Request => Request = identity
  ): InputStream = {
    // Set inside the retry block so that the stream returned comes from the last, successful
    // attempt.
    var listener: InputStreamResponseListener = null

    httpRequestRetryer.run {
      var request = jettyHttpClient.newRequest(uri).method(method)
      request = setCommonHeader(request, apikey, contentType)
      // Runs after the common headers, so the builder can override them or add a body.
      request = requestBuilder(request)

      listener = new InputStreamResponseListener()
      request.send(listener)
      try {
        // Wait up to 2 minutes for the response headers
        listener.get(2, TimeUnit.MINUTES)
      } catch {
        case e: Throwable =>
          request.abort(e)
          throw e
      }
    }

    // Headers have arrived, but the body is read from this stream as it streams in.
    listener.getInputStream
  }

  def sendRequest(
      method: HttpMethod,
      uri: String,
      apikey: Option[String] = None,
      contentType: Option[String] = Some("application/json"),
      requestBuilder: Request => Request = identity,
      bufferSize: Int = 8 * 1024 * 1024
  ): ContentResponse = {
    httpRequestRetryer.run {
      var request = jettyHttpClient.newRequest(uri).method(method)
      request = setCommonHeader(request, apikey, contentType)
      request = requestBuilder(request)

      // bufferSize caps the in-memory body, by default 8 × 1024 × 1024 = 8,388,608 bytes.
      val listener = new FutureResponseListener(request, bufferSize)
      request.send(listener)
      try {
        val timeout = request.getTimeout
        // A timeout of zero or less means none was set on the request, so the wait is unbounded.
        if (timeout <= 0) {
          listener.get()
        } else {
          listener.get(timeout, TimeUnit.MILLISECONDS)
        }
      } catch {
        case e: Throwable =>
          request.abort(e)
          throw e
      }
    }
  }
}

object JettyHttpChannel {
  private[spark] def newInternalHttpClient(config: TDServiceConfig): HttpClient = {
    val factory  = new SslContextFactory.Client()
    val client   = new HttpClient(factory)
    // Up to 512 threads, with at least 2 kept alive.
    val executor = new QueuedThreadPool(512, 2)
    client.setExecutor(executor)
    client.setMaxConnectionsPerDestination(1000)
    client.setTCPNoDelay(true)
    // Left at Jetty's default idle timeout unless the config supplies one.
    config.idleTimeout.foreach(client.setIdleTimeout(_))

    client.start()
    client
  }
}
