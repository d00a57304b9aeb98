// Stands in for the airframe http module (wvlet.airframe.http.Http and its client config), which no registry here
// serves. Written from this project's callers only.
package wvlet.airframe.http

import wvlet.airframe.control.Retry
import wvlet.airframe.control.Retry.RetryContext
import wvlet.airframe.http.client.{HttpClientBackend, JavaHttpClientBackend, SyncClient}

import scala.concurrent.duration.Duration
import java.util.concurrent.TimeUnit

object Http {
  def client: HttpClientConfig = HttpClientConfig()

  def request(method: String, pathAndQuery: String): HttpMessage.Request = HttpMessage.Request(method, pathAndQuery)
}

case class HttpClientConfig(
    backend: HttpClientBackend = JavaHttpClientBackend,
    retryContext: RetryContext = Retry.withBackOff(),
    connectTimeout: Duration = Duration(90, TimeUnit.SECONDS),
    logging: Boolean = true
) {
  def withRetryContext(f: RetryContext => RetryContext): HttpClientConfig = copy(retryContext = f(retryContext))
  def withConnectTimeout(timeout: Duration): HttpClientConfig           = copy(connectTimeout = timeout)
  def noLogging: HttpClientConfig                                       = copy(logging = false)
  def withBackend(b: HttpClientBackend): HttpClientConfig               = copy(backend = b)

  /**
    * A client for one server, `host:port` or a URL (see ServerAddress).
    */
  def newSyncClient(serverAddress: String): SyncClient = backend.newSyncClient(ServerAddress(serverAddress), this)
}
