package com.quavavio.spark

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

import org.apache.spark.sql.SparkSession

/**
  * Shared by all tests of one JVM: the stand-in service on a free loopback port, and a local Spark session whose
  * spark.td.* settings point at it.
  */
object TestEnv {
  val apiKey = "1234/testkey"

  lazy val service: standin.StandInService = {
    val s = standin.StandInService.start(0, Files.createTempDirectory("standin").toFile)
    sys.addShutdownHook(s.close())
    s
  }

  lazy val spark: SparkSession = SparkSession
    .builder()
    .master("local[2]")
    .appName("td-spark-test")
    .config("spark.ui.enabled", "false")
    .config("spark.sql.shuffle.partitions", "4")
    .config("spark.td.apikey", apiKey)
    .config("spark.td.api.host", service.getEndpoint)
    .config("spark.td.plazma_api.host", service.getEndpoint)
    .config("spark.td.presto_api.host", service.getEndpoint)
    .getOrCreate()

  def td: TDSparkContext = TDSparkContext(spark.sqlContext)

  private val counter = new AtomicInteger()

  def newDatabase(prefix: String): String = {
    val name = s"${prefix}_${System.currentTimeMillis() % 100000}_${counter.incrementAndGet()}"
    td.createDatabaseIfNotExists(name)
    name
  }
}
