/*
 * Defines how one HTTP request is sent, with an optional API key, a content type and a request
 * customiser. withRetryer gives a channel that uses another retry policy.
 */
package com.quavavio.spark.http

import wvlet.airframe.control.Retry.RetryContext
import wvlet.airframe.http.HttpMessage.{Request, Response}

trait InternalHttpChannel {
  def withRetryer(retryer: RetryContext): InternalHttpChannel

  def sendRequest(
      method: String,
      uri: String,
      apikey: Option[String] = None,
      contentType: Option[String] = Some("application/json"),
      requestBuilder: Request => Request = { x => x },
      bufferSize: Int = 8 * 1024 * 1024
  ): Response
}
