// Stands in for the airframe http module (wvlet.airframe.http.HttpMessage, HttpStatus), which no registry here
// serves. Written from this project's callers only.
package wvlet.airframe.http

import java.nio.charset.StandardCharsets

case class HttpStatus(code: Int)

/**
  * HTTP header entries in order; names compare case-insensitively.
  */
case class HttpMultiMap(entries: Seq[(String, String)] = Seq.empty) {
  def get(name: String): Option[String]   = getAll(name).headOption
  def getAll(name: String): Seq[String]   = entries.collect { case (k, v) if k.equalsIgnoreCase(name) => v }
  def set(name: String, value: String): HttpMultiMap =
    HttpMultiMap(entries.filterNot(_._1.equalsIgnoreCase(name)) :+ (name -> value))
}

object HttpMessage {

  /**
    * An immutable request: `uri` is the path and query, sent to the server address of the client.
    */
  case class Request(
      method: String,
      uri: String,
      header: HttpMultiMap = HttpMultiMap(),
      contentBytes: Array[Byte] = Array.emptyByteArray
  ) {
    def withHeader(name: String, value: String): Request = copy(header = header.set(name, value))
    def withUserAgent(userAgent: String): Request         = withHeader("User-Agent", userAgent)
    def withContentType(contentType: String): Request     = withHeader("Content-Type", contentType)
    def withAuthorization(authorization: String): Request = withHeader("Authorization", authorization)
    def withContent(content: Array[Byte]): Request        = copy(contentBytes = content)
    def withContent(content: String): Request             = copy(contentBytes = content.getBytes(StandardCharsets.UTF_8))
  }

  case class Response(status: HttpStatus, header: HttpMultiMap = HttpMultiMap(), contentBytes: Array[Byte] = Array.emptyByteArray) {
    def statusCode: Int                       = status.code
    def getHeader(name: String): Option[String] = header.get(name)
    def contentString: String = new String(contentBytes, StandardCharsets.UTF_8)
  }
}
