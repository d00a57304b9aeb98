/*
 * Describes stored objects, transactions and multipart upload parts, and builds PlazmaAPIClient
 * instances. Each client gets the default or an overriding API key and endpoint, plus an HTTP
 * channel that retries with backoff.
 */
package com.quavavio.spark.plazma

import com.quavavio.spark.TDServiceConfig
import com.quavavio.spark.http.{InternalHttpChannel, TDHttpClient}

case class PlazmaUrl(objectUrl:String, size:Long, recordCount:Long) {
  /**
   * Logs the URL without its query string and formats counts with thousands separators, so 1234567
   * prints as 1,234,567.
   */
  override def toString = f"${pathPrefix} (size:${size}%,d, recordCount:${recordCount}%,d)"
  def path : String = objectUrl
  def pathPrefix : String = {
    val pos = objectUrl.indexOf('?')
    // A '?' at index 0 counts as absent and keeps the whole URL; "a/b?x=1" yields "a/b".
    if(pos > 0) {
      objectUrl.substring(0, pos)
    }
    else {
      objectUrl
    }
  }
}
case class MetadataTransaction(uniqueName:String, status:String, updateXtime:String)

case class PrepareMultiPart(partitionName: String, multipartUploadId:String, uploadPart:Seq[MultiPart])
case class MultipartUploadPart(position:Int, size:Long, etag:String)

class PlazmaAPIClientService(originalConfig:TDServiceConfig, httpClient:InternalHttpChannel) {

  private val defaultConfig = PlazmaAPIConfig(apiKey=originalConfig.apiKey, apiEndpoint = originalConfig.plazmaApi)

  def newPlazmaAPIClient(overrideConfig: Option[TDServiceConfig]): PlazmaAPIClient = {
    // An override replaces both key and endpoint together.
    val config = overrideConfig.map(x => PlazmaAPIConfig(apiKey = x.apiKey, apiEndpoint = x.plazmaApi)).getOrElse(defaultConfig)
    val retryer = TDHttpClient.defaultRetryer.withMaxRetry(15)
    // Allows up to 15 retries, waiting 5 seconds at first and at most 60 seconds between attempts.
    new PlazmaAPIClient(config, new TDHttpClient(httpClient = this.httpClient.withRetryer(retryer.withBackOff(initialIntervalMillis = 5000, maxIntervalMillis = 60000))))
  }
}
