package com.quavavio.spark

import com.quavavio.spark.plazma.UDPKeysIndex
import org.apache.spark.sql.sources.EqualTo
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SaveMode}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class WriteTest {
  import TestEnv.{newDatabase, service, spark, td}

  /**
   * The table goes in as the "table" option; extra options become a map, so if a key is given
   * twice the last value wins.
   */
  private def save(df: DataFrame, table: String, mode: SaveMode, options: (String, String)*): Unit = {
    df.write.format("com.quavavio.spark").option("table", table).options(options.toMap).mode(mode).save()
  }

  // Rows of the stand-in's table, through SQL; arrays as Seq
  private def sql(q: String): Seq[Seq[Any]] = {
    val c = service.newConnection()
    try {
      val rs = c.createStatement().executeQuery(q)
      val n  = rs.getMetaData.getColumnCount
      // toList forces every row before the finally closes the connection; a lazy Iterator returned
      // from here would read from a closed result set.
      Iterator
        .continually(rs.next())
        .takeWhile(identity)
        .map(_ => (1 to n).map(i => rs.getObject(i) match {
          case a: Array[_]          => a.toSeq
          case a: java.sql.Array    => a.getArray.asInstanceOf[Array[_]].toSeq
          // Integer columns come back as Long, so N = 10 compares equal to the 10L in frameRows
          // and count(*) compares equal to 3L.
          case n: java.lang.Integer => n.longValue()
          case other                => other
        }))
        .toList
    } finally c.close()
  }

  private def commits(db: String, table: String): Seq[Map[String, Any]] =
    service.partitionCommits().asScala.map(_.asScala.toMap).filter(c => c("database") == db && c("table") == table).toSeq

  /**
   * Commit maps may hold any Number subtype, so values are compared as Long.
   */
  private def num(v: Any): Long = v.asInstanceOf[Number].longValue()

  /**
   * The upper-case names check that the written columns and schema are lower-cased.
   */
  private val schema = StructType(Seq(
    StructField("ID", LongType), StructField("N", IntegerType), StructField("D", DoubleType),
    StructField("S", StringType), StructField("B", BooleanType), StructField("ARR", ArrayType(StringType)),
    StructField("M", MapType(StringType, LongType)), StructField("TIME", LongType)))

  private val frame = spark.createDataFrame(java.util.Arrays.asList(
    Row(1L, 10, 1.5, "a", true, Seq("x", "y"), Map("k" -> 1L), 1700000000L),
    Row(2L, null, null, null, null, null, null, 1700000100L),
    Row(3L, -3, -2.25, "c", false, Seq("z", null), Map.empty[String, Long], 1700000200L)), schema)

  private val frameRows = Seq(
    Seq(1L, 10L, 1.5, "a", "true", Seq("x", "y"), """{"k":1}""", 1700000000L),
    Seq(2L, null, null, null, null, null, null, 1700000100L),
    Seq(3L, -3L, -2.25, "c", "false", Seq("z", null), "{}", 1700000200L))

  @Test def saveModes(): Unit = {
    val db    = newDatabase("write_modes")
    val table = s"${db}.t"
    // After the Append each id has two identical rows with the same time; ordering by id, time
    // puts them side by side, which is what frameRows.flatMap(r => Seq(r, r)) expects.
    val query = s"""select id, n, d, s, b, arr, m, time from "${db}".t order by id, time"""

    // ErrorIfExists and Ignore write to a table that does not exist yet
    save(frame, table, SaveMode.ErrorIfExists)
    assertEquals(frameRows, sql(query))
    save(frame, s"${db}.ignored", SaveMode.Ignore)
    assertEquals(Seq(Seq(3L)), sql(s"""select count(*) from "${db}".ignored"""))

    // The committed schema and preview follow the frame, with lower-cased names
    val txn = service.transactionCommits().asScala.map(_.asScala.toMap).filter(c => c("database") == db && c("table") == "t").last
    // The committed schema lists seven columns without time, although time is written and read
    // back by the query above.
    assertEquals(
      Seq("id" -> "long", "n" -> "int", "d" -> "double", "s" -> "string", "b" -> "string", "arr" -> "array<string>",
        "m" -> "string"),
      txn("schema").asInstanceOf[java.util.List[java.util.Map[String, Any]]].asScala.map(c => c.get("name") -> c.get("type")))
    assertEquals(3L, num(txn("record_count")))
    val preview = txn("preview").asInstanceOf[java.util.List[java.util.Map[String, Any]]].asScala.map(_.asScala)
    assertEquals(Seq(1L, 2L, 3L), preview.map(r => num(r("id"))).sorted)
    val first = preview.find(r => num(r("id")) == 1L).get
    assertEquals(("a", 1700000000L, List("x", "y")), (first("s"), num(first("time")), first("arr").asInstanceOf[java.util.List[_]].asScala.toList))

    save(frame, table, SaveMode.Append)
    assertEquals(frameRows.flatMap(r => Seq(r, r)), sql(query))

    // Once the table exists, ErrorIfExists throws, and the following Ignore writes nothing,
    // leaving the 6 rows from the two earlier saves.
    val e = assertThrows(classOf[IllegalStateException], () => save(frame, table, SaveMode.ErrorIfExists))
    assertTrue(e.getMessage.contains("already exists"))
    save(frame, table, SaveMode.Ignore)
    assertEquals(6, sql(query).size)

    // Overwrite replaces the table; a frame without a time column gets the upload time
    val before = System.currentTimeMillis() / 1000
    save(spark.createDataFrame(Seq((7L, "q"), (8L, "r"))).toDF("Id", "Name"), table, SaveMode.Overwrite)
    val after = System.currentTimeMillis() / 1000
    val replaced = sql(s"""select id, name, time from "${db}".t order by id""")
    assertEquals(Seq(Seq(7L, "q"), Seq(8L, "r")), replaced.map(_.take(2)))
    replaced.foreach(r => assertTrue(num(r(2)) >= before && num(r(2)) <= after, r.toString))
    // Overwrite replaces the columns as well as the rows: arr from the first frame no longer
    // exists.
    assertEquals(None, sql(s"""select column_name from information_schema.columns where table_schema = '${db}' and table_name = 't' and column_name = 'arr'""").headOption)
  }

  @Test def maxRowCountPerPartition(): Unit = {
    val db = newDatabase("write_rows")
    // time runs down from 2490 (id 0) to 0 (id 249), the opposite of id, so splitting by time
    // differs from splitting by id.
    val df = spark.range(0, 250).selectExpr("id", "(249 - id) * 10 as time").repartition(3)
    // A value out of 100 ... 1,000,000 is refused before anything is written
    assertThrows(classOf[Exception], () => save(df, s"${db}.t", SaveMode.Append, "maxRowCountPerPartition" -> "99"))
    assertThrows(classOf[Exception], () => save(df, s"${db}.t", SaveMode.Append, "maxRowCountPerPartition" -> "1000001"))
    assertEquals(Seq.empty, commits(db, "t"))

    save(df, s"${db}.t", SaveMode.Append, "maxRowCountPerPartition" -> "100")
    val parts = commits(db, "t").map(c => (num(c("first_index_key")), num(c("last_index_key")), num(c("record_count"))))
    // 250 rows with at most 100 per partition gives 100, 100 and 50.
    assertEquals(Seq(100L, 100L, 50L), parts.map(_._3).sorted.reverse)
    // With the time shuffle (default) the partitions hold disjoint time ranges
    val ranges = parts.sortBy(_._1)
    // Sorted by first key, each partition's last key is below the next partition's first key, so
    // no two time ranges overlap.
    ranges.zip(ranges.tail).foreach { case (a, b) => assertTrue(a._2 < b._1, ranges.toString) }
    assertEquals(Seq(Seq(250L, 0L, 2490L)), sql(s"""select count(*), min(time), max(time) from "${db}".t"""))

    save(df, s"${db}.u", SaveMode.Append, "maxRowCountPerPartition" -> "100", "timeShuffle" -> "false")
    assertEquals(Seq(100L, 100L, 50L), commits(db, "u").map(c => num(c("record_count"))).sorted.reverse)
    assertEquals(Seq(Seq(250L)), sql(s"""select count(distinct id) from "${db}".u"""))

    // Without forceRepartition, partitions within the limit are kept as they are, larger ones are split
    val noForce = Seq("maxRowCountPerPartition" -> "100", "forceRepartition" -> "false")
    save(df, s"${db}.v", SaveMode.Append, noForce: _*)
    val kept = commits(db, "v").map(c => num(c("record_count")))
    // repartition(3) spreads the 250 rows about 83 or 84 per partition, all under 100, so the
    // three are committed unchanged.
    assertTrue(kept.size == 3 && kept.sum == 250 && kept.forall(_ < 100), kept.toString)
    // coalesce(1) makes one 250-row partition, which is over the limit and gets split into 100,
    // 100 and 50.
    save(df.coalesce(1), s"${db}.w", SaveMode.Append, noForce: _*)
    assertEquals(Seq(100L, 100L, 50L), commits(db, "w").map(c => num(c("record_count"))).sorted.reverse)
  }

  @Test def multipartUpload(): Unit = {
    val db = newDatabase("write_multipart")
    td.createTableIfNotExists(s"${db}.t")
    // Every column file is above the 1-byte threshold, so each becomes one part of a single multipart upload
    new TDWriter(TDWriterConfig(multipartUploadThreshold = 1)).upload(td, TDTableName(db, "t"), None, frame, SaveMode.Append)
    // The pattern fails with a MatchError unless there is exactly one commit.
    val Seq(commit) = commits(db, "t")
    assertNotNull(commit("multipart_id"))
    val parts = commit("multiparts").asInstanceOf[java.util.List[java.util.Map[String, Any]]].asScala
    assertTrue(parts.size > schema.size, parts.toString) // the header, then the column files
    // Part positions must run 0, 1, 2, … in list order.
    assertEquals(parts.indices, parts.map(p => num(p.get("position"))))
    assertTrue(parts.forall(_.get("etag").toString.matches("[0-9a-f]{32}")))
    // The declared file size must equal the sum of the part sizes.
    assertEquals(num(commit("file_size")), parts.map(p => num(p.get("size"))).sum)
    assertEquals(frameRows, sql(s"""select id, n, d, s, b, arr, m, time from "${db}".t order by id"""))
  }

  @Test def udpTables(): Unit = {
    val db = newDatabase("write_udp")
    td.createLongPartitionedTable(s"${db}.l", "k")
    td.createStringPartitionedTable(s"${db}.s", "k")
    // id % 7 - 3 gives the seven keys -3 to 3, and the string frame gives the nine keys "0" to
    // "8", so rows share keys and buckets.
    val longs = spark.range(0, 40).selectExpr("id % 7 - 3 as K", "id as v", "1700000000 + id as time")
    val strings = spark.range(0, 40).selectExpr("cast(id % 9 as string) as K", "id as v")

    for ((table, df) <- Seq("l" -> longs, "s" -> strings)) {
      // The .get relies on UDP keys being present for these tables; a table that does not exist
      // gives None, as the last assertion checks.
      val udpKeys = TDPartitioner.getUDPKeys(td.service.newTDClient(None), TDTableName(db, table)).get
      assertEquals((Seq("k"), 512), (udpKeys.partitionColumns.map(_.getName), udpKeys.bucketCount))
      save(df, s"${db}.${table}", SaveMode.Append)
      // Each partition is committed with the bucket of its keys, the bucket the read side prunes to
      val expected = df.collect().groupBy { r =>
        // An equality on k must prune to exactly one bucket; otherwise this pattern throws.
        val Seq(b) = UDPKeysIndex.bucketNumbers(TDTableName(db, table), udpKeys, Array(EqualTo("k", r.get(0))))
        b
      }.map { case (b, rs) => b.toLong -> rs.length.toLong }
      // The keys must land in more than one bucket, and every bucket must be within 0 to 511.
      assertTrue(expected.size > 1 && expected.keys.forall(b => b >= 0 && b < 512), expected.toString)
      // Each bucket's row count must match a commit; if one bucket had two commits, toMap would
      // keep only the last and the counts would differ.
      assertEquals(expected, commits(db, table).map(c => num(c("bucket_number")) -> num(c("record_count"))).toMap)
      // v is unique (0 to 39), so ordering by v lines up the collected rows with the SQL rows.
      assertEquals(
        df.collect().map(r => Seq(r.get(0), r.get(1))).toSeq.sortBy(_(1).asInstanceOf[Long]),
        sql(s"""select k, v from "${db}".${table} order by v"""))
    }
    assertEquals(None, TDPartitioner.getUDPKeys(td.service.newTDClient(None), TDTableName(db, "missing")))
  }
}
