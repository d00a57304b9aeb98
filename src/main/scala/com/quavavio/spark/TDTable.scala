/*
 * Represents one table, optionally limited to a half-open time window, and exposes schema lookup,
 * create/drop/swap operations and a Spark DataFrame view. Each window or expiration setter returns
 * a new TDTable with an updated TableAccess, so calls chain without changing the original. Each
 * public method first emits a usage event; each DDL or lookup call opens a new client through
 * td.service with the optional override config. TDTableName splits "db.table" strings, and the
 * companion object appends a missing time column to fetched schemas and turns time strings into
 * epoch seconds.
 */
package com.quavavio.spark

import java.time.{ZoneId, ZoneOffset}

import com.quavavio.client.model.{TDColumn, TDColumnType, TDTable => TDTableSchema}
import com.quavavio.spark.TDSparkMetrics.TDSparkFunctionUsage
import org.apache.spark.sql.DataFrame
import wvlet.log.LogSupport

import scala.jdk.CollectionConverters._

/**
  * Wrapper for accessing a table within the time window [from, to) given by the table access
  */
case class TDTable(private val td: TDSparkContext, table: TDTableName, private[spark] val access: TableAccess = TableAccess())
    extends LogSupport {
  import TDTable._

  private def usageLogger = td.service.tdLoggerFactory.getTDLogger[TDSparkFunctionUsage]

  override def toString: String = table.table
  def fullName: String = table.fullName
  def database: String = table.db
  def name: String     = table.table

  /**
   * Returns None when the table does not exist; otherwise fetches the table and passes it through
   * createSchema, so the result always contains a "time" column.
   */
  def findSchema: Option[Seq[TDColumn]] = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.findSchema")))
    val tdCli = td.service.newTDClient(td.overrideConfig)
    if (tdCli.existsTable(table.db, table.table)) {
      Some(createSchema(tdCli.showTable(table.db, table.table)))
    } else {
      None
    }
  }

  /**
   * Computed on first access and cached; a missing table throws here, and because a Scala lazy val
   * that throws is not cached, the next access looks the table up again.
   */
  lazy val schema: Seq[TDColumn] = {
    findSchema match {
      case Some(x) => x
      case None    => throw new IllegalArgumentException(s"Table ${fullName} is not found")
    }
  }

  def dropIfExists: Unit = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.dropIfExists")))
    // Only the drop goes through the retry policy from TDClientService; deleting an absent table
    // is not an error.
    TDClientService.retryOnDropFailure.run {
      td.service.newTDClient(td.overrideConfig).deleteTableIfExists(table.db, table.table)
    }
  }
  def createIfNotExists: TDTable = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.createIfNotExists")))
    warn(s"Creating table ${fullName} if not exists")
    td.service.newTDClient(td.overrideConfig).createTableIfNotExists(table.db, table.table)
    this
  }

  /**
   * An unqualified target takes this table's database; a qualified one must name the same
   * database. For this table db1.t1, "t2" and "db1.t2" both swap with t2, while "db2.t2" throws.
   */
  def swapTableWith(targetTableName: String): Unit = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.swapTableWith(String)", Seq(targetTableName))))
    val targetTable = TDTableName.parse(targetTableName) match {
      case (None, tbl) => TDTableName(table.db, tbl)
      case (Some(db), tbl) =>
        if (db != table.database) {
          throw new IllegalArgumentException(s"swap target tables needs to be in the same database: ${table}, ${targetTableName}")
        }
        TDTableName(db, tbl)
    }
    info(s"Swapping tables: ${table}, ${targetTable}")
    td.service.newTDClient(td.overrideConfig).swapTables(table.db, table.table, targetTable.table)
  }
  def df: DataFrame = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.df")))
    val reader = td.sqlContext.read.format(TD_SPARK_PACKAGE)
    // The API key option is set only when an override config is present; otherwise the data source
    // uses its own credentials.
    td.overrideConfig.foreach(c => reader.option("apikey", c.apiKey))
    // The expiration is handed on the same way, for the partition listing.
    reader.option("expirationSec", access.expirationSec)
    // The window is [from, to), but SQL BETWEEN includes both ends, so the upper bound is to - 1:
    // from=100, to=200 gives "time between 100 and 199".
    reader
      .load(fullName)
      .filter(s"time between ${access.from} and ${access.to - 1}")
  }

  def toDF: DataFrame = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.toDF")))
    df
  }

  def exists: Boolean = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.exists")))
    td.service.newTDClient(td.overrideConfig).existsTable(table.db, table.table)
  }

  def within(timeWindowString: String, timezone: ZoneId = ZoneOffset.UTC): TDTable = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.within(String, ZoneId)", Seq(timeWindowString, timezone.toString))))
    TDTable(td, table, access.within(timeWindowString, timezone))
  }

  /**
   * The defaults Long.MinValue and Long.MaxValue leave that side of the range unbounded.
   */
  def withinUnixTimeRange(from: Long = Long.MinValue, until: Long = Long.MaxValue): TDTable = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.withinUnixTimeRange(Long, Long)", Seq(from.toString, until.toString))))
    TDTable(td, table, access.withinTimeRange(from, until))
  }

  def withinTimeRange(from: String, until: String, timezone: ZoneId = ZoneOffset.UTC): TDTable = {
    usageLogger.emit(
      td.metrics.withEvent(TDSparkFunctionUsage("TDTable.withinTimeRange(String, String, ZoneId)", Seq(from, until, timezone.toString)))
    )
    // Both strings are parsed in the same zone, and an unparsable string throws before any range
    // is set.
    withinUnixTimeRange(from.toUnixTimeAt(timezone), until.toUnixTimeAt(timezone))
  }

  /**
    * TD_TIME_RANGE(time, null, '$timestamp')
    */
  def untilTime(timeStr: String, timezone: ZoneId = ZoneOffset.UTC): TDTable = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.untilTime(String, ZoneId)", Seq(timeStr, timezone.toString))))
    untilUnixTime(timeStr.toUnixTimeAt(timezone))
  }

  def untilUnixTime(unixTime: Long): TDTable = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.untilUnixTime(Long)", Seq(unixTime.toString))))
    // Keeps the current lower bound and replaces only the upper bound.
    TDTable(td, table, access.withinTimeRange(access.from, unixTime))
  }

  /**
    * TD_TIME_RANGE(time, '$timestamp', null)
    */
  def fromUnixTime(unixTime: Long): TDTable = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.fromUnixTime(Long)", Seq(unixTime.toString))))
    // Keeps the current upper bound and replaces only the lower bound.
    TDTable(td, table, access.withinTimeRange(unixTime, access.to))
  }

  def fromTime(timeStr: String, timezone: ZoneId = ZoneOffset.UTC): TDTable = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.fromTime(String, ZoneId)", Seq(timeStr, timezone.toString))))
    fromUnixTime(timeStr.toUnixTimeAt(timezone))
  }

  /**
    * Set the expiration time of data records. If a record has an older time value than this expiration time, it will be deleted
    * when performing time-index reduction, as td-spark read the table.
    */
  def withExpirationSec(expirationSec: Long): TDTable = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDTable.withExpirationSec(Long)", Seq(expirationSec.toString))))
    TDTable(td, table, access.withExpirationSec(expirationSec))
  }

  /**
   * Keeps this table's columns in their order, then appends columns from anotherSchema whose names
   * are not already present. For schema (a, time) and another (b, a) the result is (a, time, b).
   * Reading schema can throw if the table is missing.
   */
  private[spark] def mergeSchema(anotherSchema: Seq[TDColumn]): Seq[TDColumn] = {
    val b       = Seq.newBuilder[TDColumn]
    val current = schema.map(x => x.getName -> x).toMap
    b ++= schema
    anotherSchema.foreach { x =>
      if (!current.contains(x.getName)) {
        b += x
      }
    }
    b.result()
  }
}

case class TDTableName(db: String, table: String) {
  def fullName: String = s"${db}.${table}"
  def database: String = db
  override def toString: String = fullName
}

object TDTableName {
  /**
   * Accepts only qualified names; "t1" throws, while "db1.t1" yields TDTableName("db1", "t1").
   */
  def apply(fullName: String): TDTableName = {
    parse(fullName) match {
      case (Some(databse), table) => TDTableName(databse, table)
      case _                      => throw new IllegalArgumentException(s"Missing database name in ${fullName}")
    }
  }

  /**
   * Splits on literal dots: "t" gives (None, "t"), "db.t" gives (Some("db"), "t"), and three or
   * more parts such as "a.b.c" throw.
   */
  private[spark] def parse(name: String): (Option[String], String) = {
    val ss = name.split("\\.")
    if (ss.length == 2) {
      (Some(ss(0)), ss(1))
    } else if (ss.length == 1) {
      (None, name)
    } else {
      throw new IllegalArgumentException(s"Invalid table name format ${name}")
    }
  }
}

object TDTable {

  /**
   * Added by createSchema as the last column when a fetched table has no column named "time".
   */
  private val timeColumn = new TDColumn("time", TDColumnType.LONG)

  private[spark] def createSchema(x: TDTableSchema): Seq[TDColumn] = {
    val columnSchema = x.getColumns().asScala.toSeq
    // Append time column if it is missing
    columnSchema.find(_.getName == "time") match {
      case Some(_) => columnSchema
      case None    =>
        // Add time column to the last
        columnSchema :+ timeColumn
    }
  }

  private[spark] implicit class ToUnixTime(val d: String) extends AnyVal {
    def toUnixTime: Long = toUnixTimeAt(ZoneOffset.UTC)
    /**
     * TDTimeFormat parses the string in the given zone, and the result is converted to epoch
     * seconds; input it cannot parse raises IllegalArgumentException.
     */
    def toUnixTimeAt(zone: ZoneId): Long = {
      TDTimeFormat.parse(d, zone) match {
        case Some(t) => t.toEpochSecond
        case None    => throw new IllegalArgumentException(s"Invalid data format: ${d}")
      }
    }
  }
}
