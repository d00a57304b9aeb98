/*
 * Defines metric records, each naming the table it targets, plus the per-application metadata sent
 * with them. getCommonMetrics fills that metadata from TDSparkConf, and commonMetricsCodec
 * serializes it.
 */
package com.quavavio.spark

import com.quavavio.spark.TDSparkContext.TDSparkConf
import wvlet.airframe.codec.{MessageCodec, MessageCodecFactory}

import java.net.InetAddress
import scala.util.Try

sealed trait TDSparkMetrics {
  def targetTable: String
}

private[spark] object TDSparkMetrics {

  case class TDSparkFunctionUsage(
      name: String,
      args: Seq[String] = Seq.empty
  ) extends TDSparkMetrics {
    override def targetTable: String = "spark_function_usage"
  }

  case class TDSparkExceptionReport(exception: Throwable) extends TDSparkMetrics {
    override def targetTable: String = "spark_exception_report"
  }

  private val localHostAddress =
    // Computed once when the object initializes; a null address or a failed host lookup both yield
    // "unknown".
    Try(Option(InetAddress.getLocalHost.getHostAddress).getOrElse("unknown")).toOption.getOrElse("unknown")

  case class TDSparkCommonMetrics(
      spark_version: String = org.apache.spark.SPARK_VERSION,
      td_spark_version: String = getVersion,
      ip_address: String = localHostAddress,
      application_id: String,
      account_id: Option[String]
  )

  private[spark] val commonMetricsCodec: MessageCodec[TDSparkCommonMetrics] =
    // withMapOutput encodes the record as a map keyed by field names, so names like spark_version
    // become keys.
    MessageCodecFactory.defaultFactory.withMapOutput.of[TDSparkCommonMetrics]

  private def extractAccountId(apikey: String): Option[String] = {
    // The account id is the part of the apikey before the first '/'
    apikey.indexOf('/') match {
      // pos > 0 rejects a missing slash (-1) and a leading slash (0); "123/abc" gives Some("123").
      case pos if pos > 0 =>
        Some(apikey.substring(0, pos))
      case _ =>
        None
    }
  }

  private[spark] def getCommonMetrics(conf: TDSparkConf, overrideApikey: Option[String]): TDSparkCommonMetrics = {
    // An explicit override apikey takes precedence over spark.td.apikey; with neither, account_id
    // is None.
    TDSparkCommonMetrics(
      application_id = conf.getOrElse("spark.td.applicationId", "unknown"),
      account_id = overrideApikey.orElse(conf.get("spark.td.apikey")).flatMap(extractAccountId)
    )
  }
}
