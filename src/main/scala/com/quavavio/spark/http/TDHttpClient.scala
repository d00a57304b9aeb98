package com.quavavio.spark.http

import java.io.IOException

import wvlet.airframe.control.{ResultClass, Retry}
import wvlet.airframe.control.Retry.RetryContext
import wvlet.airframe.http.HttpMessage.{Request, Response}
import wvlet.log.LogSupport

/**
  * Raised for a non-2xx answer of the service
  */
case class TDHttpException(status: Int, message: String) extends Exception(s"[${status}] ${message}")

object TDHttpClient {

  /**
    * Retries I/O errors (e.g., a refused or reset connection) with exponential backoff
    */
  val defaultRetryer: RetryContext = Retry
    .withBackOff(maxRetry = 3, initialIntervalMillis = 100, maxIntervalMillis = 5000)
    .retryOn { case e: IOException =>
      ResultClass.retryableFailure(e)
    }
}

/**
  * Calls an HTTP API of the service with an API key, through the given channel
  */
class TDHttpClient(httpClient: InternalHttpChannel) extends LogSupport {

  def postTDApi(url: String, apikey: String)(requestBuilder: Request => Request = identity): Response = {
    send("POST", url, apikey, requestBuilder)
  }

  def getTDApi(url: String, apikey: String): Response = {
    send("GET", url, apikey, identity)
  }

  def putTDApi(url: String, apikey: String)(requestBuilder: Request => Request = identity): Response = {
    send("PUT", url, apikey, requestBuilder)
  }

  private def send(method: String, url: String, apikey: String, requestBuilder: Request => Request): Response = {
    debug(s"${method} ${url}")
    val resp = httpClient.sendRequest(method, url, apikey = Some(apikey), requestBuilder = requestBuilder)
    val status = resp.statusCode
    if (status < 200 || status >= 300) {
      throw TDHttpException(status, resp.contentString)
    }
    resp
  }
}
