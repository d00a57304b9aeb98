package com.quavavio.spark.mpc.v2

import com.quavavio.spark.TDSession
import org.apache.spark.sql.connector.catalog.Table
import org.apache.spark.sql.internal.connector.SimpleTableProvider
import org.apache.spark.sql.util.CaseInsensitiveStringMap

trait MPC1DataSourceV2 extends SimpleTableProvider {
  private lazy val sparkSession = org.apache.spark.sql.SparkSession.active
  override def supportsExternalMetadata(): Boolean = true

  /**
   * The "table" option wins over "path"; path is read only when no table option is given.
   */
  override def getTable(options: CaseInsensitiveStringMap): Table = {
    val td =
      // An "apikey" option overrides the session's key for this table only.
      if (options.containsKey("apikey")) {
        TDSession(sparkSession).td.withApiKey(options.get("apikey"))
      }
      else {
        TDSession(sparkSession).td
      }

    // An "expirationSec" option (handed on by TDTable.df) applies to the table's partition listing.
    def tdTable(name: String) = {
      val table = td.table(name)
      if (options.containsKey("expirationSec")) table.withExpirationSec(options.get("expirationSec").toLong) else table
    }

    if (options.containsKey("table")) {
      val table = tdTable(options.get("table"))
      MPC1Table(td, table)
    }
    else if (options.containsKey("path")) {
      // A job id or an SQL query yields a job table; anything else is a table name
      val path = options.get("path")
      // With "sql" set, even a plain table name in path yields a job table.
      if (path.startsWith("job_id:") || options.containsKey("sql")) {
        MPC1JobTable
      }
      else {
        val table = tdTable(path)
        MPC1Table(td, table)
      }
    }
    else {
      throw new IllegalStateException(s"No path is given")
    }
  }
}
