// Stands in for the airframe http module (wvlet.airframe.http.ServerAddress), which no registry here serves.
// Written from this project's callers only.
package wvlet.airframe.http

import java.net.URI

case class ServerAddress(host: String, port: Int, scheme: String) {
  def hostAndPort: String = s"${host}:${port}"
  def uri: String         = s"${scheme}://${host}:${port}"
}

object ServerAddress {

  /**
    * Reads `scheme://host[:port][/path]` or `host[:port]`. Without a scheme, a bare host is https (port 443); a host
    * with a port other than 443 is http, because callers hand a client only `hostAndPort` of an address they read
    * with a scheme.
    */
  def apply(address: String): ServerAddress = {
    if (address.contains("://")) {
      val u      = new URI(address)
      val scheme = u.getScheme.toLowerCase
      val port   = if (u.getPort >= 0) u.getPort else if (scheme == "http") 80 else 443
      ServerAddress(u.getHost, port, scheme)
    } else {
      val hostAndPort = address.takeWhile(_ != '/')
      hostAndPort.lastIndexOf(':') match {
        case pos if pos > 0 =>
          val port = hostAndPort.substring(pos + 1).toInt
          ServerAddress(hostAndPort.substring(0, pos), port, if (port == 443) "https" else "http")
        case _ =>
          ServerAddress(hostAndPort, 443, "https")
      }
    }
  }
}
