/*
 * Wraps one database name bound to a TDSparkContext and offers table listing, existence checks,
 * creation, dropping, table handles and query submission. Each operation except tables and
 * toString first emits a usage event through a typed logger from the service's logger factory. It
 * then opens a new client with the context's override config for that call. sql goes through
 * submitJob, which passes the query, this database name and the engine to the context.
 */
package com.quavavio.spark

import com.quavavio.spark.TDSparkMetrics.TDSparkFunctionUsage

import scala.jdk.CollectionConverters._

case class TDDatabase(private val td: TDSparkContext, db: String) extends wvlet.log.LogSupport {

  /**
   * A def, so each call asks the factory again; the factory caches loggers per metrics type, so
   * repeated calls get the same logger.
   */
  private def usageLogger: TypedTDLogger[TDSparkFunctionUsage] = {
    td.service.tdLoggerFactory.getTDLogger[TDSparkFunctionUsage]
  }

  override def toString: String = db

  /**
   * Makes one TDTable per name from listTables and returns them as an IndexedSeq; unlike the other
   * operations it emits no usage event.
   */
  def tables: Seq[TDTable] = {
    td.service
      .newTDClient(td.overrideConfig)
      .listTables(db)
      .asScala
      .map { t => TDTable(td, TDTableName(db, t.getName)) }
      .toIndexedSeq
  }

  def exists: Boolean = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDDatabase.exists")))
    td.service.newTDClient(td.overrideConfig).existsDatabase(db)
  }

  def createIfNotExists: Unit = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDDatabase.createIfNotExists")))
    warn(s"Creating database ${db} if not exists")
    td.service.newTDClient(td.overrideConfig).createDatabaseIfNotExists(db)
  }

  def dropIfExists: Unit = {
    usageLogger.emit(td.metrics.withEvent(TDSparkFunctionUsage("TDDatabase.dropIfExists")))
    warn(s"Dropping database ${db} (if it exists)")

    // The client is created inside the block passed to retryOnDropFailure, not outside it.
    TDClientService.retryOnDropFailure
      .run {
        td.service.newTDClient(td.overrideConfig).deleteDatabaseIfExists(db)
      }
  }

  /**
   * Builds a handle only; this method makes no client call.
   */
  def table(tableName: String): TDTable = {
    usageLogger.emit(
      td.metrics.withEvent(
        TDSparkFunctionUsage(
          "TDDatabase.table(String)",
          args = Seq(tableName)
        )
      )
    )
    TDTable(td, TDTableName(db, tableName))
  }

  /**
   * One call records two usage events, this one and then the one from submitJob.
   */
  def sql(sql: String, engine: String = "presto") = {
    usageLogger.emit(
      td.metrics.withEvent(
        TDSparkFunctionUsage(
          "TDDatabase.sql(String, String)",
          args = Seq(sql, engine)
        )
      )
    )

    // submitJob(...) will automatically set the database name, so we can directly run the query here
    submitJob(sql, engine).df
  }

  def submitJob(sql: String, engine: String = "presto"): TDJobRelation = {
    usageLogger.emit(
      td.metrics.withEvent(
        TDSparkFunctionUsage(
          "TDDatabase.submitJob(String, String)",
          args = Seq(sql, engine)
        ))
    )

    td.submitJob(sql, db, engine)
  }

}
