/*
 * Creates a bucketed (user-defined-partitioned) table by sending a Presto CREATE TABLE IF NOT
 * EXISTS statement, then returns the table handle from the context. Each key becomes a column
 * after a leading time bigint column, and the keys are also the bucketing keys.
 */
package com.quavavio.spark.plazma

import com.quavavio.client.model.{TDColumn, TDColumnType}
import com.quavavio.spark.{TDSparkContext, TDSparkErrorCode, TDSparkException, TDTable, TDTableName}
import wvlet.log.LogSupport

/**
  * User-Defined-Partitioning Utils
  */
private[spark] object UDP extends LogSupport {

  def createNewUDP(td: TDSparkContext, table: TDTableName, udpKeys: Seq[TDColumn], bucketCount: Int = 512): TDTable = {
    // Supported UDP key types
    val udpKeyColumnDefs =
      udpKeys.map { x =>
        val typeName = x.getType match {
          case TDColumnType.LONG => "bigint"
          case TDColumnType.STRING => "varchar"
          // Any key type other than LONG or STRING throws before any SQL is built or run.
          case other => throw new TDSparkException(TDSparkErrorCode.UNSUPPORTED_OPERATION, s"UDP key must be long or string types. Found ${other}")
        }
        (x.getName, typeName)
      }

    // Quote characters inside names are doubled so they stay within the quoted SQL identifier/literal
    val columnDefs = udpKeyColumnDefs.map(x => s""""${x._1.replace("\"", "\"\"")}" ${x._2}""").mkString(",\n  ")
    // Bucket keys go in as single-quoted string literals. Example: keys id (LONG) and name
    // (STRING) give columns "id" bigint, "name" varchar and bucketed_on = array['id', 'name'].
    val bucketKeyDefs = udpKeyColumnDefs.map(x => s"'${x._1.replace("'", "''")}'").mkString(", ")

    val sql =
      s"""|-- td-spark: UDP creation
          |create table if not exists "${table.db.replace("\"", "\"\"")}"."${table.table.replace("\"", "\"\"")}" (
          |  time bigint,
          |  ${columnDefs}
          |)
          |with (
          |  bucketed_on = array[${bucketKeyDefs}],
          |  bucket_count = ${bucketCount}
          |)""".stripMargin

    info(s"Preparing UDP table:\n${sql}")
    // Because of IF NOT EXISTS, an existing table is left unchanged. The handle is looked up only
    // after the statement has run.
    td.service.newPrestoJDBCClient(td.overrideConfig).execute(sql)
    td.table(table)
  }

}
