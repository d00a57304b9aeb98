/*
 * Checks the query paths against the test service: Presto queries and statements, jobs on several
 * engines, job results read through the data source and the context, schema lookup for a job with
 * no result schema, and error messages. Each test takes a new database from TestEnv and compares a
 * DataFrame's schema and collected rows to expected values. The helper assertFailsWith searches
 * the messages of a thrown exception and all its causes.
 */
package com.quavavio.spark

import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SaveMode}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class QueryTest {
  import TestEnv.{newDatabase, service, spark, td}

  private def rows(df: DataFrame): Seq[Row] = df.collect().toSeq

  /**
   * Messages are lowercased before the search, so text must be given in lowercase, as
   * "no_such_table" is.
   */
  private def assertFailsWith(text: String)(body: => Any): Unit = {
    // The body's value is dropped and () is returned so the lambda fits a unit-returning
    // executable.
    val e = assertThrows(classOf[Exception], () => { body; () })
    val messages = Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).map(String.valueOf(_)).mkString("\n")
    assertTrue(messages.toLowerCase.contains(text), messages)
  }

  @Test def presto(): Unit = {
    val db = newDatabase("query_presto")
    // Rows are written through the data source with Append, then read back by Presto.
    spark
      .createDataFrame(Seq((1L, "a", 10L), (2L, "b", 20L)))
      .toDF("time", "k", "v")
      .write.format("com.quavavio.spark").option("table", s"${db}.saved").mode(SaveMode.Append).save()
    val saved = td.presto("select k, v from saved order by k", db)
    assertEquals(StructType(Seq(StructField("k", StringType), StructField("v", LongType))), saved.schema)
    assertEquals(Seq(Row("a", 10L), Row("b", 20L)), rows(saved))

    td.executePresto("create table stmt (time bigint, name varchar, score double precision)", db)
    td.executePresto("insert into stmt values (1, 'x', 1.5), (2, 'y', null)", db)
    // The integer cast comes back as LongType, the array as ArrayType(StringType), and the null
    // score stays null.
    val df = td.presto("select name, score, cast(time as integer) as n, array[name] as a from stmt order by name", db)
    assertEquals(
      StructType(Seq(StructField("name", StringType), StructField("score", DoubleType), StructField("n", LongType),
        StructField("a", ArrayType(StringType)))),
      df.schema)
    assertEquals(Seq(Row("x", 1.5, 1L, Seq("x")), Row("y", null, 2L, Seq("y"))), rows(df))
  }

  @Test def queryJobs(): Unit = {
    val db = newDatabase("query_jobs")
    td.executePresto("create table t (time bigint, k varchar, v bigint)", db)
    td.executePresto("insert into t values (1, 'a', 1), (2, 'b', 2)", db)
    // The same query goes through every engine and access path below, with one shared expected
    // schema and rows.
    val q = "select k, v, cast(v as integer) as i, cast(v as double precision) / 2 as d, v > 1 as b, array[k] as a from t order by k"
    val schema = StructType(Seq(StructField("k", StringType), StructField("v", LongType), StructField("i", LongType),
      StructField("d", DoubleType), StructField("b", BooleanType), StructField("a", ArrayType(StringType))))
    val expected = Seq(Row("a", 1L, 1L, 0.5, false, Seq("a")), Row("b", 2L, 2L, 1.0, true, Seq("b")))

    // The Presto job is kept so its jobId can be read back through the data source and the
    // context.
    val presto = td.submitJob(q, db, "presto")
    val frames = Seq(
      presto.df,
      td.submitJob(q, db, "hive").df,
      td.submitJob(q, db, "pig").df,
      td.prestoJob(q, db).df,
      td.hiveJob(q, db).df,
      td.db(db).sql(q),
      td.db(db).submitJob(q).df,
      spark.read.format("com.quavavio.spark").option("sql", q).load(db),
      spark.read.format("com.quavavio.spark").load(s"job_id:${presto.jobId}"),
      td.jobResult(presto.jobId)
    )
    // All ten frames must give the same schema and rows, whatever engine or path produced them.
    for (df <- frames) {
      assertEquals(schema, df.schema)
      assertEquals(expected, rows(df))
    }
    val info = td.jobInfo(presto.jobId)
    assertEquals(com.quavavio.client.model.TDJob.Status.SUCCESS, info.getStatus)
    assertEquals(q, info.getQuery)
    assertEquals(db, info.getDatabase)

    // "spark" is not an accepted engine name.
    assertThrows(classOf[IllegalArgumentException], () => td.submitJob(q, db, "spark"))
  }

  @Test def jobWithoutResultSchemaAsksWithWhereOneEqualsZero(): Unit = {
    val db = newDatabase("query_schema")
    // The job fails on the missing table, so it has no result schema
    val job = td.submitJob("select k from later", db, "hive")
    assertFalse(td.jobInfo(job.jobId).getResultSchema.isPresent)
    td.executePresto("create table later (time bigint, k varchar)", db)
    val mark = service.requestLog().size()
    // Asking for the schema issues one new job on the same engine and database as the first, which
    // now finds the table.
    assertEquals(StructType(Seq(StructField("k", StringType))), job.schema)
    val issued = service.requestLog().asScala.drop(mark).filter(_.startsWith("POST /v3/job/issue/"))
    // Only the method and path, the first two space-separated parts, are compared.
    assertEquals(Seq(s"POST /v3/job/issue/hive/${db}"), issued.map(_.split(" ").take(2).mkString(" ")).toSeq)
    // Only presto and hive can run the schema query
    assertThrows(classOf[IllegalArgumentException], () => td.submitJob("select k from missing", db, "pig").schema)
  }

  @Test def failingStatementsSurfaceTheirMessage(): Unit = {
    val db = newDatabase("query_fail")
    // The table's name must appear in the error from a job, a Presto query and a Presto statement.
    assertFailsWith("no_such_table")(rows(td.submitJob("select * from no_such_table", db).df))
    assertFailsWith("no_such_table")(td.presto("select * from no_such_table", db))
    assertFailsWith("no_such_table")(td.executePresto("insert into no_such_table values (1)", db))
  }
}
