/*
 * Registers a Spark data source under the short name "td" that reads query or job results and
 * writes DataFrames into a table. Both read overloads end in the schema-taking one. That method
 * picks a context, using the apikey option if one is given, and then either wraps an existing
 * job's result or submits the sql query against the database named by the path. Writes turn the
 * save mode into a save flag and a drop flag, prepare the table (plain or UDP), upload the data,
 * and return a relation carrying the input's schema.
 */
package com.quavavio.spark

import com.quavavio.client.TDClient
import com.quavavio.spark.mpc.v2.MPC1DataSourceV2
import com.quavavio.spark.plazma.UDP
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, DataSourceRegister, RelationProvider, SchemaRelationProvider}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}
import wvlet.log.LogSupport

/**
  * Treasure Data DataSource.
  *
  * Usage
  * - Scala {{{
  *   spark.read.format("com.quavavio.spark").option("sql", "(sql query)").load("(database)")
  * }}}
  * - Python {{{
  *    spark.read.format("com.quavavio.spark").option("sql", "(sql query)").load("(database)")
  * }}}
  *
  * Configurations for read:
  *   - `path`: Context database name, or `job_id:(job id)` to read the result of a job
  *   - `sql`: SQL query string
  *   - `engine`: 'presto' or 'hive' (default: presto)
  *
  * DataFrame schema:
  *   - read as-is from the result schema of the query
  *
  *
  */
class DefaultSource extends DataSourceRegister
  with RelationProvider
  with SchemaRelationProvider
  with CreatableRelationProvider
  with MPC1DataSourceV2
  with LogSupport
{

  override def shortName(): String = "td"

  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    // The three-argument version never reads its schema argument, so passing null changes nothing.
    createRelation(sqlContext, parameters, null)
  }

  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String], schema: StructType): BaseRelation = {
    parameters.get("path") match {
      case Some(path) =>
        val apikey: Option[String] = parameters.get("apikey")
        val td = apikey
          .map(sqlContext.td.withApiKey)
          .getOrElse(sqlContext.td)
        // For example, "job_id:123" yields job id "123". The ^ anchor removes only a leading
        // prefix, and job results are always read with the presto engine.
        if(path.startsWith("job_id:")) {
          val jobId = path.replaceAll("^job_id:", "")
          // Read the job result as a data frame
          new TDJobRelation(td, jobId, "presto")(sqlContext)
        }
        else {
          // Treat the load path as the database and run the given query in it
          parameters.get("sql") match {
            case Some(query) =>
              val engine = parameters.getOrElse("engine", "presto")
              td.database(path).submitJob(query, engine)
            case None =>
              // A database path given without a sql option ends here in an exception.
              throw new IllegalStateException("unreachable")
          }
        }
      case None =>
        throw new IllegalStateException(s"No path is given")
    }
  }

  override def createRelation(sqlContext: SQLContext,
                              saveMode: SaveMode,
                              parameters: Map[String, String],
                              data: DataFrame): BaseRelation = {
    // The apikey entry is filtered out so the key is never written to the trace log.
    trace(s"createRelation with parameters: ${parameters.filterNot(_._1 == "apikey")}, mode:${saveMode}")
    val writeConfig = TDSparkWriter.fromSparkParameters(parameters)
    val table = TDTableName(writeConfig.table)

    val td: TDSparkContext = parameters.get("apikey")
      .map(sqlContext.td.withApiKey)
      .getOrElse(sqlContext.td)
    val tdClient: TDClient = td.service.newTDClient(td.overrideConfig)

    // Lazy so existsTable is called at most once, and only when a save-mode guard or the drop
    // check first needs it.
    lazy val tableExists = tdClient.existsTable(table.database, table.table)

    // Append keeps the table. Overwrite drops and recreates it. ErrorIfExists throws if the table
    // exists. Ignore skips the save if the table exists.
    val (doSave, dropExisting) = saveMode match {
      case SaveMode.Append =>
        (true, false)
      case SaveMode.Overwrite =>
        (true, true)
      case SaveMode.ErrorIfExists if tableExists =>
        warn(s"Failed to create ${table}: already exists")
        throw new IllegalStateException(s"${table} already exists")
      case SaveMode.ErrorIfExists =>
        (true, false)
      case SaveMode.Ignore if tableExists =>
        warn(s"Table ${table} already exists. Ignoring the save request.")
        (false, false)
      case SaveMode.Ignore =>
        (true, false)
    }

    if (doSave) {
      // Looked up before any drop. The same value chooses how the table is created and is passed
      // to the upload.
      val udpKeys = TDPartitioner.getUDPKeys(tdClient, table)

      // Prepare the table
      if (tableExists && dropExisting) {
        warn(s"Dropping ${table} (Overwrite mode)")
        tdClient.deleteTableIfExists(table.database, table.table)
      }

      // Creation is needed after an Overwrite drop, or in any mode where the table was missing.
      if (dropExisting || !tableExists) {
        debug(s"Creating ${table}")
        udpKeys match {
          case None =>
            tdClient.createTableIfNotExists(table.database, table.table)
          case Some(udpKey) =>
            UDP.createNewUDP(td, table, udpKey.partitionColumns, udpKey.bucketCount)
        }
      }
      else {
        debug(s"${table} already exists")
      }

      // Upload data
      td.service.tdWriter
        .withUserConfig(writeConfig)
        .upload(td, table, udpKeys, data, saveMode)
    }

    // The relation reports the written DataFrame's schema, not one read back from the table.
    new BaseRelation {
      override def sqlContext: SQLContext = td.sqlContext
      override def schema: StructType = data.schema
    }
  }

}
