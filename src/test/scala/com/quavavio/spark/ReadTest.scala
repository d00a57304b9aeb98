/*
 * Checks reading tables through the data source: column types, column and time pruning, bucket
 * pruning on partitioned tables, that both readers agree, and reads under another API key. Rows
 * are first written with save; a read then runs inside traced, which returns its result with the
 * slice of the service's request log it caused. From that slice, downloads counts fetched files
 * and listings keeps partition list requests, which are compared with the partitions the service
 * recorded as committed. The vectorized reader is switched by a Spark setting that is unset in a
 * finally block, so later reads use the default.
 */
package com.quavavio.spark

import java.time.Instant

import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SaveMode}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ReadTest {
  import TestEnv.{newDatabase, service, spark, td}

  /**
   * Each call appends one save to the table, which the time tests rely on to form separate
   * partitions.
   */
  private def save(rows: Seq[Row], schema: StructType, table: String): Unit = {
    spark.createDataFrame(rows.asJava, schema).write.format("com.quavavio.spark").option("table", table)
      .mode(SaveMode.Append).save()
  }

  /**
   * Schema for rows that hold only an id and a time.
   */
  private val timeSchema = StructType(Seq(StructField("id", LongType), StructField("time", LongType)))

  // Runs the read; gives its result and the requests it made (listings and file downloads)
  private def traced[A](read: => A): (A, Seq[String]) = {
    val before = service.requestLog().size()
    val result = read
    (result, service.requestLog().asScala.drop(before).toSeq)
  }

  private def downloads(log: Seq[String]): Int = log.count(_.startsWith("GET /storage/"))

  private def listings(log: Seq[String]): Seq[String] = log.filter(_.startsWith("GET /v1/partition/list"))

  // Committed partitions of the table whose time range overlaps [from, to)
  private def overlapping(db: String, table: String, from: Long, to: Long): Int = {
    // A partition overlaps when its first key is below to and its last key is at least from; keys
    // 1000 to 1002 overlap [1000, 1002) since 1000 < 1002 and 1002 >= 1000.
    service.partitionCommits().asScala.map(_.asScala).count { c =>
      c("database") == db && c("table") == table &&
      c("first_index_key").asInstanceOf[Number].longValue() < to && c("last_index_key").asInstanceOf[Number].longValue() >= from
    }
  }

  /**
   * Ids are sorted so tests do not depend on read order.
   */
  private def ids(df: DataFrame): Seq[Long] = df.collect().map(_.getAs[Long]("id")).toSeq.sorted

  @Test def loadGivesTheWrittenRowsAndTypes(): Unit = {
    val db = newDatabase("read_load")
    val schema = StructType(Seq(
      StructField("id", LongType), StructField("n", IntegerType), StructField("d", DoubleType),
      StructField("s", StringType), StructField("b", BooleanType), StructField("arr", ArrayType(StringType)),
      StructField("time", LongType)))
    save(Seq(
      Row(1L, 10, 1.5, "a", true, Seq("x", "y"), 1700000000L),
      Row(2L, null, null, null, null, null, 1700000100L),
      Row(3L, -3, -2.25, "c", false, Seq("z", null), 1700000200L)), schema, s"${db}.t")

    val df = spark.read.format("com.quavavio.spark").load(s"${db}.t")
    // Read types differ from written ones: IntegerType n comes back as LongType and BooleanType b
    // as the strings "true" and "false".
    assertEquals(
      Map("id" -> LongType, "n" -> LongType, "d" -> DoubleType, "s" -> StringType, "b" -> StringType,
        "arr" -> ArrayType(StringType), "time" -> LongType),
      df.schema.fields.map(f => f.name -> f.dataType).toMap)
    assertEquals(
      Seq(
        Seq(1L, 10L, 1.5, "a", "true", Seq("x", "y"), 1700000000L),
        Seq(2L, null, null, null, null, null, 1700000100L),
        Seq(3L, -3L, -2.25, "c", "false", Seq("z", null), 1700000200L)),
      df.select("id", "n", "d", "s", "b", "arr", "time").orderBy("id").collect().map(_.toSeq.map {
        // Arrays are turned into plain Seqs so equality with the expected lists holds.
        case a: scala.collection.Seq[_] => a.toSeq
        case other                      => other
      }).toSeq)
    // Only the selected columns are read; a column the file lacks reads as null
    assertEquals(Seq(Row(3L, "c")), spark.read.format("com.quavavio.spark").option("table", s"${db}.t").load()
      .where("id = 3").select("id", "s").collect().toSeq)
    // This file has no s column, so reading s for id 4 gives null.
    save(Seq(Row(4L, 1700000300L)), timeSchema, s"${db}.t")
    assertEquals(Seq(Row(4L, null)), td.table(s"${db}.t").df.where("id = 4").select("id", "s").collect().toSeq)
  }

  @Test def timeWindowsReadOnlyOverlappingPartitions(): Unit = {
    val db  = newDatabase("read_time")
    val now = Instant.now().getEpochSecond
    save(Seq(Row(1L, 1000L), Row(2L, 1001L), Row(3L, 1002L)), timeSchema, s"${db}.t")
    save(Seq(Row(4L, 5000L), Row(5L, 5001L)), timeSchema, s"${db}.t")
    // This row, an hour before now, is the only one inside relative and expiration windows.
    save(Seq(Row(6L, now - 3600)), timeSchema, s"${db}.t")
    val t = td.table(s"${db}.t")

    // Besides the ids, a window's downloads must equal its overlapping partitions and its listing
    // must carry from and to.
    def check(expected: Seq[Long], from: Long, to: Long, df: => DataFrame): Unit = {
      val (result, log) = traced(ids(df))
      assertEquals(expected, result)
      assertEquals(overlapping(db, "t", from, to), downloads(log))
      assertTrue(listings(log).exists(_.contains(s"from=${from}&to=${to}")), s"${from}, ${to}: ${listings(log)}")
    }
    // The end is exclusive: [1000, 1002) gives ids 1 and 2 but not 3 at 1002.
    check(Seq(1L, 2L), 1000, 1002, td.df(s"${db}.t", 1000L, 1002L))
    // Both string forms parse as UTC: 01:00:00 is 3600 and 02:00:00Z is 7200, so only the 5000
    // saves fall inside.
    check(Seq(4L, 5L), 3600, 7200, td.df(s"${db}.t", "1970-01-01 01:00:00", "1970-01-01T02:00:00Z"))
    // 00:16:42 is 1002 and 01:23:21 is 5001, so ids 3 and 4 are read and 5, at 5001, is not.
    check(Seq(3L, 4L), 1002, 5001, t.within("1970-01-01 00:16:42/1970-01-01 01:23:21").df)
    // 09:00 at +09:00 is epoch 0, and "+1h" sets the end an hour later, 3600.
    check(Seq(1L, 2L, 3L), 0, 3600, t.within("1970-01-01 09:00:00+09:00/+1h").df)
    // With no end the window runs to Long.MaxValue and includes the recent row 6.
    check(Seq(4L, 5L, 6L), 5000, Long.MaxValue, t.fromUnixTime(5000).df)
    // With no start the window begins at Long.MinValue; 01:23:20 is 5000, which is excluded.
    check(Seq(1L, 2L, 3L), Long.MinValue, 5000, t.untilTime("1970-01-01 01:23:20").df)
    // 01:06:40 is 4000, so the window is [4000, 6000).
    check(Seq(4L, 5L), 4000, 6000, t.fromTime("1970-01-01 01:06:40").untilUnixTime(6000).df)
    // The time filters Spark pushes narrow the listing further
    check(Seq(5L), 5001, 5002, t.fromUnixTime(1000).df.where("time = 5001"))
    // The in list gives from 1001 and to 5001, one past the largest value; the id filter then
    // keeps 2 and 4.
    check(Seq(2L, 4L), 1001, 5001, t.df.where("time in (1001, 5000) and id % 2 = 0"))
    // Windows relative to now
    val (recent, log) = traced(ids(t.within("-1d").df))
    assertEquals(Seq(6L), recent)
    assertEquals(1, downloads(log))
    // Files whose records are all older than the expiration are not listed
    val (unexpired, expirationLog) = traced(ids(t.withExpirationSec(7200).df))
    assertEquals(Seq(6L), unexpired)
    assertTrue(listings(expirationLog).exists(_.contains("expiration_sec=7200&")), listings(expirationLog).toString)
    // An empty window lists nothing
    val (none, noLog) = traced(ids(t.df.where("time > 5 and time < 3")))
    assertEquals((Nil, Nil), (none, listings(noLog)))
  }

  @Test def badTimeStringsThrow(): Unit = {
    val t = td.table("any_db.t")
    // Each string is rejected: an unknown word, month 13, an unknown unit, three parts, hour 25.
    for (bad <- Seq("yesterday", "2024-13-01/now", "-1x", "2024-01-01/2024-02-01/now", "2024-01-01 25:00"))
      assertThrows(classOf[IllegalArgumentException], () => t.within(bad))
    // An unknown zone fails as well.
    assertThrows(classOf[IllegalArgumentException], () => t.fromTime("2024-01-01 Mars/Base"))
    assertThrows(classOf[IllegalArgumentException], () => td.df("any_db.t", "2024-01-01", "tomorrow"))
  }

  @Test def udpFiltersListOnlyMatchingBuckets(): Unit = {
    val db = newDatabase("read_udp")
    td.createLongPartitionedTable(s"${db}.l", "k")
    td.createStringPartitionedTable(s"${db}.s", "k")
    // Forty rows, each in its own time with k equal to its id, spread rows over buckets.
    save((1 to 40).map(i => Row(i.toLong, i.toLong, 1000L + i)),
      StructType(Seq(StructField("id", LongType), StructField("k", LongType), StructField("time", LongType))), s"${db}.l")
    save((1 to 40).map(i => Row(i.toLong, s"key${i}", 1000L + i)),
      StructType(Seq(StructField("id", LongType), StructField("k", StringType), StructField("time", LongType))), s"${db}.s")

    for ((table, cond, expected) <- Seq(
      ("l", "k = 7", Seq(7L)), ("l", "k in (3, 30)", Seq(3L, 30L)), ("l", "k = 7 or k = 8", Seq(7L, 8L)),
      ("s", "k = 'key7'", Seq(7L)), ("s", "k in ('key3', 'key30', 'none')", Seq(3L, 30L)))) {
      val (result, log) = traced(ids(td.table(s"${db}.${table}").df.where(cond)))
      assertEquals(expected, result, cond)
      // Takes the bucket_numbers value from the first listing; it must not be empty, and fewer
      // files than the table's commits may be downloaded.
      val buckets = listings(log).map(l => "bucket_numbers=([0-9%C,]*)".r.findFirstMatchIn(l).get.group(1)).head
      assertFalse(buckets.isEmpty, cond)
      val all = service.partitionCommits().asScala.count(c => c.get("database") == db && c.get("table") == table)
      assertTrue(downloads(log) < all, s"${cond}: ${downloads(log)} of ${all}")
    }
    // Without a key filter, all buckets are listed
    val (result, log) = traced(ids(td.table(s"${db}.l").df.where("id > 38")))
    assertEquals(Seq(39L, 40L), result)
    // An empty bucket_numbers value, followed by a space, means no bucket limit.
    assertTrue(listings(log).forall(_.contains("bucket_numbers= ")), listings(log).toString)
    // An Or with a side on another column, or a key with no usable value, cannot prune: no row is lost
    for (vectorized <- Seq("false", "true"); (table, cond, expected) <- Seq(
      ("l", "k = 7 or id = 12", Seq(7L, 12L)), ("s", "k = 'key7' or id = 3", Seq(3L, 7L)), ("l", "k in (3, null)", Seq(3L)))) {
      // Each pruning case runs with both readers.
      spark.conf.set("spark.td.enableVectorizedReader", vectorized)
      try assertEquals(expected, ids(td.table(s"${db}.${table}").df.where(cond)), s"${cond}, vectorized ${vectorized}")
      finally spark.conf.unset("spark.td.enableVectorizedReader")
    }
    // Only equality conditions on a key can prune
    assertThrows(classOf[IllegalArgumentException], () => td.table(s"${db}.l").df.where("k > 10").count())
  }

  @Test def vectorizedReaderGivesTheSameAnswer(): Unit = {
    val db = newDatabase("read_vector")
    val schema = StructType(Seq(StructField("id", LongType), StructField("d", DoubleType), StructField("s", StringType),
      StructField("time", LongType)))
    // 5000 rows where every 7th d and every 5th s is null, to compare null handling in both
    // readers.
    save((1 to 5000).map(i => Row(i.toLong, if (i % 7 == 0) null else i * 0.5, if (i % 5 == 0) null else s"s${i}", 1000L + i)),
      schema, s"${db}.t")
    // A file without column s
    save(Seq(Row(9999L, 1.0, 2000000L)), StructType(Seq(schema(0), schema(1), schema(3))), s"${db}.t")

    // Gives the rows sorted by id together with the executed plan's text.
    def read(vectorized: Boolean): (Seq[Row], String) = {
      spark.conf.set("spark.td.enableVectorizedReader", vectorized.toString)
      try {
        val df = spark.read.format("com.quavavio.spark").load(s"${db}.t").where("id % 3 = 0")
        (df.orderBy("id").collect().toSeq, df.queryExecution.executedPlan.toString)
      } finally spark.conf.unset("spark.td.enableVectorizedReader")
    }
    val (rows, rowPlan)       = read(vectorized = false)
    val (batches, batchPlan)  = read(vectorized = true)
    // 1666 ids from 1 to 5000 are multiples of 3, plus id 9999 from the file without s, make 1667.
    assertEquals(1667, rows.size)
    assertEquals(rows, batches)
    // Only the vectorized plan holds a ColumnarToRow step.
    assertFalse(rowPlan.contains("ColumnarToRow"), rowPlan)
    assertTrue(batchPlan.contains("ColumnarToRow"), batchPlan)
  }

  @Test def apikeyOptionReadsWithThatKey(): Unit = {
    val db = newDatabase("read_key")
    save(Seq(Row(1L, 1000L)), timeSchema, s"${db}.t")
    val (result, log) = traced(ids(spark.read.format("com.quavavio.spark").option("apikey", "1234/otherkey").load(s"${db}.t")))
    assertEquals(Seq(1L), result)
    // Every listing must end with the key from the apikey option.
    assertTrue(listings(log).nonEmpty && listings(log).forall(_.endsWith(" apikey=1234/otherkey")), log.toString)
  }
}
