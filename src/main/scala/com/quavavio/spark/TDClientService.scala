package com.quavavio.spark

import com.quavavio.client.{TDClient, TDClientHttpConflictException}
import com.quavavio.spark.TDSparkContext.TDSparkConf
import wvlet.airframe.control.{ResultClass, Retry}
import wvlet.log.LogSupport

object TDClientService extends Serializable {
  import scala.jdk.CollectionConverters._

  def newTDClient(serviceConfig: TDServiceConfig, conf: TDSparkConf): TDClient = {
    // Only the User-Agent header uses the site, and "production-aws" is the default when it is
    // unset.
    val site = conf.getOrElse("spark.td.site", "production-aws")
    TDClient
      .newBuilder(false) // use default config
      .setEndpoint(serviceConfig.tdApi)
      .setApiKey(serviceConfig.apiKey)
      .setHeaders(
        Map("User-Agent" -> List(s"td-spark/${getVersion()} $site").asJava
        ).asJava).setUseSSL(serviceConfig.useSSL)
      .build()
  }

  /**
   * Only conflict errors are retried, starting from a 1000 ms backoff. Any other exception
   * propagates at once.
   */
  private[spark] val retryOnDropFailure = Retry
    .withBackOff(initialIntervalMillis = 1000)
    .retryOn {
      // When failed to drop a database/table, we will retry the operation.
      // We can recover from HttpConflictException by retrying the request.
      case e: TDClientHttpConflictException =>
        ResultClass.retryableFailure(e)
    }

}

/**
  * TDClient wrapper for adding extra functions for Spark integration
  */
class TDClientService(originalConfig: TDServiceConfig, conf: TDSparkConf) extends LogSupport with AutoCloseable {

  private val tdClient = TDClientService.newTDClient(originalConfig, conf)

  /**
   * Without an override, newTDClient hands out this same instance, so those callers lose their
   * client too.
   */
  override def close(): Unit = {
    debug(s"Shutting down TDClient")
    tdClient.close()
  }

  def newTDClient(overrideConfig: Option[TDServiceConfig]) : TDClient = {
    // Only the API key is taken from the override.
    overrideConfig.map(c => tdClient.withApiKey(c.apiKey)).getOrElse(tdClient)
  }

}
