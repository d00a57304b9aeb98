/*
 * Builds service endpoint settings for a Spark job: reads a site name from the conf (default
 * "us"), loads that site's section from a YAML classpath resource and binds it to TDServiceConfig,
 * or uses the case class defaults when the resource is missing. Host keys set in the conf then
 * override the site values, while the API key and idle timeout come only from the conf.
 */
package com.quavavio.spark

import org.yaml.snakeyaml.Yaml
import wvlet.airframe.config.YamlReader
import wvlet.airframe.control.Control.withResource
import wvlet.log.LogSupport
import wvlet.log.io.{IOUtil, Resource}

import scala.jdk.CollectionConverters._

/**
  * TD API service configurations for each site
  */
case class TDServiceConfig(
    apiKey: String = "",
    tdApi: String = "api.quavavio.com",
    prestoApi: String = "api-presto.quavavio.com",
    plazmaApi: String = "api-plazma.quavavio.com",
    useSSL: Boolean = true,
    idleTimeout: Option[Long] = None
) {
  /**
   * Prints only the three hosts, so the API key stays out of log output such as the debug call in
   * read.
   */
  override def toString: String = {
    s"TDServiceConfig(${Seq(tdApi, prestoApi, plazmaApi).mkString(", ")})"
  }
}

object TDServiceConfig extends LogSupport {
  private def SERVICE_CONFIG_PATH = "/com/quavavio/spark/config/td-service.yml"

  def read(conf: TDSparkContext.TDSparkConf): TDServiceConfig = {
    val site = conf.getOrElse("spark.td.site", "us")
    info(s"td-spark site: ${site}")

    val siteConfig = Resource
      .find(SERVICE_CONFIG_PATH)
      .map { configUrl =>
        val yaml = withResource(configUrl.openStream()) {
          IOUtil.readAsString(_)
        }
        val allSiteConfig = new Yaml().load(yaml).asInstanceOf[java.util.Map[String, Any]].asScala
        val targetSiteConfig =
          // An unknown site yields an empty map, which binds to the default field values.
          allSiteConfig.get(site).map(_.asInstanceOf[java.util.Map[String, Any]].asScala.toMap).getOrElse(Map.empty)
        YamlReader.bind[TDServiceConfig](targetSiteConfig)
      }
      .getOrElse {
        TDServiceConfig()
      }

    val apiKey = conf.getOrElse("spark.td.apikey", "")
    val tdApi  = conf.getOrElse("spark.td.api.host", siteConfig.tdApi)
    val prestoApi = conf.getOrElse("spark.td.presto_api.host", siteConfig.prestoApi)
    val plazmaApi = conf.getOrElse("spark.td.plazma_api.host", siteConfig.plazmaApi)
    // A non-numeric value throws NumberFormatException here.
    val idleTimeout = conf.get("spark.td.http_client.idle_timeout").map(_.toLong)

    val config = TDServiceConfig(
      apiKey = apiKey,
      tdApi = tdApi,
      prestoApi = prestoApi,
      plazmaApi = plazmaApi,
      idleTimeout = idleTimeout
    )

    debug(config)
    config
  }

}
