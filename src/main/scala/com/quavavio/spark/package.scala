package com.quavavio

import java.util.Properties

import org.apache.spark.sql.{SQLContext, SparkSession}
import wvlet.log.Logger

import scala.util.Try

package object spark {

  /**
    * The package name, also used as the DataSource format name: format("com.quavavio.spark")
    */
  val TD_SPARK_PACKAGE: String = "com.quavavio.spark"

  /**
    * Adds sqlContext.td
    */
  implicit class TD(sqlContext: SQLContext) {
    def td: TDSparkContext = TDSparkContext.createTDSparkContext(sqlContext)
  }

  /**
    * Adds spark.td
    */
  implicit class TDSession(spark: SparkSession) {
    def td: TDSparkContext = TDSparkContext.createTDSparkContext(spark.sqlContext)
  }

  private lazy val version: String = {
    Option(getClass.getResourceAsStream("/com/quavavio/spark/td-spark-version.properties"))
      .flatMap { in =>
        try {
          val p = new Properties()
          p.load(in)
          Option(p.getProperty("version"))
        } finally {
          in.close()
        }
      }
      .getOrElse("unknown")
  }

  /**
    * The version of this package, set by the build
    */
  def getVersion(): String = version

  def initLogger: Unit = {
    Logger.init
  }
}
