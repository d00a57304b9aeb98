/*
 * Exercises the Spark context against a shared test service from TestEnv that records every HTTP
 * request and keeps its data in a database reachable through a raw connection. Tests note the
 * request log's size before a call and read only the entries after that mark, so requests from
 * other tests do not count. They cover how a context is built and printed, the life of databases
 * and tables, schema and swap rules, requests under another API key, usage and failure records
 * sent through fluency, and the status carried by HTTP errors.
 */
package com.quavavio.spark

import java.util.concurrent.{CountDownLatch, TimeUnit}

import com.quavavio.spark.fluency.FluencyPlazmaAPISender
import com.quavavio.spark.http.{JDKHttpChannel, TDHttpClient, TDHttpException}
import com.quavavio.spark.plazma.PlazmaAPIConfig
import org.apache.spark.SparkException
import org.apache.spark.scheduler.{SparkListener, SparkListenerJobEnd}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import wvlet.log.{LogLevel, Logger}

import scala.jdk.CollectionConverters._

class CoreTest {
  import TestEnv.{newDatabase, service, spark, td}

  /**
   * Entries after index mark are the requests made since the caller took requestLog().size.
   */
  private def requestsSince(mark: Int): Seq[String] = service.requestLog().asScala.drop(mark).toSeq

  /**
   * Runs one statement on the service's database directly, changing a table without going through
   * the client; the connection is closed even when execute throws.
   */
  private def h2(sql: String): Unit = {
    val c = service.newConnection()
    try c.createStatement().execute(sql)
    finally c.close()
  }

  @Test def start(): Unit = {
    // Three ways of getting a context must all point at the test service's endpoint.
    for (t <- Seq(TDSparkContext(spark.sqlContext), spark.td, spark.sqlContext.td)) {
      assertEquals(service.getEndpoint, t.service.serviceConfig.tdApi)
      assertTrue(t.toString.contains(s"spark.td.api.host -> ${service.getEndpoint}"))
      // The printed settings show the host but must not contain the API key text.
      assertFalse(t.toString.contains("testkey"), t.toString)
    }

    td.setLogLevel("DEBUG")
    assertEquals(LogLevel.DEBUG, Logger(TD_SPARK_PACKAGE).getLogLevel)
    // Level set back to INFO so later tests do not log at DEBUG.
    td.setLogLevel("INFO")
  }

  @Test def databases(): Unit = {
    val t    = td
    val name = newDatabase("core_db")
    assertTrue(t.databases.map(_.db).contains(name))
    val d = t.db(name)
    assertTrue(d.exists)
    // Creating an existing database is accepted, and a new database lists no tables.
    d.createIfNotExists
    assertEquals(Seq.empty, d.tables)
    d.table("t1").createIfNotExists
    assertEquals(Seq(s"${name}.t1"), t.database(name).tables.map(_.fullName))

    t.dropDatabaseIfExists(name)
    assertFalse(d.exists)
    assertFalse(t.databases.map(_.db).contains(name))
    // Dropping a missing database is quiet
    t.dropDatabaseIfExists(name)
    d.dropIfExists
  }

  @Test def tables(): Unit = {
    val t   = td
    val db  = newDatabase("core_tbl")
    val db2 = newDatabase("core_tbl2")
    t.createTableIfNotExists(s"${db}.a")
    // The second create of the same table is accepted.
    t.createTableIfNotExists(s"${db}.a")
    // After use, bare names such as "a" and "b" resolve inside db.
    t.use(db)
    t.table("b").createIfNotExists
    assertEquals(Set("a", "b"), t.tableNames.toSet)
    assertEquals(Set(s"${db}.a", s"${db}.b"), t.tables.map(_.fullName).toSet)
    assertTrue(t.table("a").exists)
    // A freshly created table has only the time column.
    assertEquals(Some(Seq("time")), t.table(s"${db}.b").findSchema.map(_.map(_.getName)))

    // Table a gets a column and loses time: the schema adds time at the end
    h2(s"""alter table "${db}"."a" add column k varchar""")
    h2(s"""alter table "${db}"."a" drop column time""")
    // With time dropped in the database, the read schema still lists it last, after k.
    assertEquals(Seq("k", "time"), t.table("a").schema.map(_.getName))

    // Swapping exchanges the contents: b gets a's columns and a keeps only time; swapping back by
    // full name restores them.
    t.swapTables("a", "b")
    assertEquals(Seq("k", "time"), t.table("b").schema.map(_.getName))
    assertEquals(Seq("time"), t.table("a").schema.map(_.getName))
    t.table("b").swapTableWith(s"${db}.a")
    assertEquals(Seq("k", "time"), t.table("a").schema.map(_.getName))

    // Swapping across two databases is rejected, and so is a name with three parts.
    assertThrows(classOf[IllegalArgumentException], () => t.swapTables("a", s"${db2}.b"))
    assertThrows(classOf[IllegalArgumentException], () => t.table("a").swapTableWith("x.y.z"))

    t.dropTableIfExists("a")
    assertFalse(t.table(s"${db}.a").exists)
    assertEquals(None, t.table("a").findSchema)
    // For a missing table findSchema gives None while schema throws.
    assertThrows(classOf[IllegalArgumentException], () => t.table("a").schema)
    // Dropping a missing table is quiet
    t.dropTableIfExists("a")
    t.table(s"${db}.missing").dropIfExists
  }

  @Test def anotherApiKey(): Unit = {
    val t     = td
    val db    = newDatabase("core_key")
    val other = t.withApiKey("5678/otherkey")
    val mark  = service.requestLog().size
    other.databases
    other.db(db).exists
    other.createTableIfNotExists(s"${db}.t")
    other.table(s"${db}.t").exists
    // The test expects exactly four /v3/ requests for these four calls, each ending with the other
    // key.
    val calls = requestsSince(mark).filter(_.contains("/v3/"))
    assertEquals(4, calls.size, calls.toString)
    assertTrue(calls.forall(_.endsWith("apikey=5678/otherkey")), calls.toString)

    val mark2 = service.requestLog().size
    t.db(db).exists
    // The original context keeps sending its own key after withApiKey.
    assertTrue(requestsSince(mark2).filter(_.contains("/v3/")).forall(_.endsWith("apikey=1234/testkey")))
  }

  @Test def usageEventsAndFailures(): Unit = {
    val t = td
    t.databases
    // Usage is recorded for two accounts, 1234 and 5678, taken from the key prefixes.
    t.withApiKey("5678/otherkey").databases
    // Contexts share one service: its failure listener is added once, however many are built
    Seq(spark.td, spark.sqlContext.td, td).foreach(_.databases)

    val jobEnded = new CountDownLatch(1)
    spark.sparkContext.addSparkListener(new SparkListener {
      override def onJobEnd(jobEnd: SparkListenerJobEnd): Unit = jobEnded.countDown()
    })
    // One partition: the task fails on its first element, 1, so the reported message holds
    // core-failure-1.
    assertThrows(
      classOf[SparkException],
      () => spark.sparkContext.parallelize(1 to 2, 1).map(x => throw new IllegalStateException(s"core-failure-${x}")).count()
    )
    // Listeners of one queue run in order: the failure listener has seen the job end before this latch opens
    assertTrue(jobEnded.await(30, TimeUnit.SECONDS))
    // Closes fluency, which sends the buffered events
    TDSparkService.shutdown

    // Usage records are read from the service's spark_function_usage log after shutdown has
    // flushed them.
    val usage = service.loggedRecords("spark_function_usage").asScala.map(_.asScala)
    for (account <- Seq("1234", "5678")) {
      val r = usage.find(r => r.get("name").contains("TDSparkContext.databases") && r.get("account_id").contains(account))
      assertTrue(r.isDefined, s"account ${account} among ${usage.size} records")
      assertEquals(t.applicationId, r.get("application_id"))
      assertEquals(getVersion(), r.get("td_spark_version"))
    }
    val reports = service.loggedRecords("spark_exception_report").asScala.map(_.asScala)
    // A count of one shows the failure was reported once although several contexts were built
    // above.
    assertEquals(1, reports.count(_.toString.contains("core-failure-1")), reports.toString)
    assertTrue(reports.exists(r => r.get("account_id").contains("1234") && r.toString.contains("core-failure-1")), reports.toString)
  }

  @Test def plazmaEndpointAndHttpErrors(): Unit = {
    assertEquals("https://plazma.example", PlazmaAPIConfig(apiKey = "k", apiEndpoint = "plazma.example").endpoint)
    // A non-2xx answer (401: no API key) raises an error with its status
    val channel = new JDKHttpChannel(TDServiceConfig())
    try {
      // The empty API key makes the service answer 401.
      val sender = new FluencyPlazmaAPISender(new TDHttpClient(channel), PlazmaAPIConfig(apiKey = "", apiEndpoint = service.getEndpoint))
      val e = assertThrows(classOf[TDHttpException], () => sender.logApplication("t", Array.emptyByteArray, "u1"))
      assertEquals(401, e.status)
    } finally channel.close()
  }
}
