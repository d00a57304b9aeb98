/*
 * Sets up a local Spark session whose API, Plazma and Presto hosts all point at one endpoint, then
 * runs each step in order on that session. The finally block stops the session even when a step
 * throws.
 */
package com.quavavio.spark.example

import com.quavavio.spark._
import org.apache.spark.sql.{SaveMode, SparkSession}

/**
  * A short Spark application using the connector: writes a DataFrame to a table, reads it back, runs a Presto query
  * and a query job.
  *
  * Arguments: [endpoint] [apikey]. Defaults come from TD_ENDPOINT (http://127.0.0.1:8080) and TD_API_KEY.
  */
object ExampleApp {
  def main(args: Array[String]): Unit = {
    // The command-line argument is used first, then the environment, then the default. lift gives
    // None when the argument is absent.
    val endpoint = args.lift(0).orElse(sys.env.get("TD_ENDPOINT")).getOrElse("http://127.0.0.1:8080")
    val apikey   = args.lift(1).orElse(sys.env.get("TD_API_KEY")).getOrElse("1/example")

    val spark = SparkSession
      .builder()
      .master("local[*]")
      .appName("td-spark-example")
      .config("spark.ui.enabled", "false")
      .config("spark.td.apikey", apikey)
      .config("spark.td.api.host", endpoint)
      .config("spark.td.plazma_api.host", endpoint)
      .config("spark.td.presto_api.host", endpoint)
      .getOrCreate()
    import spark.implicits._

    try {
      val td = spark.td
      td.createDatabaseIfNotExists("example_db")

      val df = Seq((1700000000L, "apple", 3L), (1700000100L, "banana", 5L), (1800000000L, "cherry", 7L))
        .toDF("time", "name", "count")
      // Overwrite replaces any rows left in the table by an earlier run.
      df.write.format("com.quavavio.spark").option("table", "example_db.fruits").mode(SaveMode.Overwrite).save()

      println("Rows written to example_db.fruits:")
      spark.read.format("com.quavavio.spark").load("example_db.fruits").orderBy("time").show()

      println("Rows within 2023-11-14/2023-11-15:")
      // Read in UTC, apple (1700000000) and banana (1700000100) fall on 2023-11-14 and are kept,
      // while cherry (1800000000) lies outside the window.
      td.table("example_db.fruits").within("2023-11-14/2023-11-15").df.orderBy("time").show()

      println("Presto: select name, count * 2 as doubled from fruits")
      td.presto("select name, count * 2 as doubled from fruits order by name", "example_db").show()

      println("Query job: select count(*) as n, sum(count) as total from fruits")
      // With the rows above, this gives n = 3 and total = 3 + 5 + 7 = 15.
      td.submitJob("select count(*) as n, sum(count) as total from fruits", "example_db").df.show()
    } finally {
      spark.stop()
    }
  }
}
