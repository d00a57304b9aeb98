/*
 * Maps a query job's result column types onto a Spark schema and exposes the job's result as a
 * single-scan Spark relation. The `schema` is resolved lazily through `getResultSchema`. That
 * method reads the job's stored result schema, or else runs a zero-row copy of the job's query and
 * blocks in `waitJobCompletion` until it finishes. `tdResultSchemaToSparkSchema` then converts the
 * JSON column list, with `toSparkDataType` typing each column. `buildScan` passes the resolved
 * schema to `TDJobRelationRDD` together with a local temp directory.
 */
package com.quavavio.spark

import java.io.File
import java.util.concurrent.TimeUnit

import com.quavavio.client.model.{TDJob, TDJobRequest, TDJobSummary}
import com.quavavio.client.{ExponentialBackOff, TDClient}
import org.apache.spark.Partition
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import org.apache.spark.sql.types._
import wvlet.log.LogSupport

import scala.util.Try

object TDJobRelation extends LogSupport {

  /**
   * Only the part before "(" selects the case, so "varchar(255)" maps to StringType. Unknown type
   * names also fall back to StringType.
   */
  def toSparkDataType(colType: String): DataType = {

    trace(s"col type: ${colType}")
    val pos = colType.indexOf("(")
    val prefix = if (pos == -1) {
      colType
    } else {
      // varchar(x), decimal(p, s) etc.
      colType.substring(0, pos)
    }
    prefix match {
      case "boolean" => BooleanType
      case "float" | "double" => DoubleType
      case "bigint" | "smallint" | "tinyint" | "integer" => LongType
      case "date" => DateType
      case "json" | "varchar" | "interval" => StringType
      // decimal(precision, scale)
      case "decimal" =>
        Try {
          // For "decimal(10,2)" the text between the parentheses splits into 10 and 2, giving
          // DecimalType(10,2). Any parse failure makes Try fall back to StringType.
          val Array(precision, scale) = colType.substring(pos + 1, colType.length - 1).split(",")
          DecimalType(precision.toInt, scale.toInt)
        }.getOrElse(StringType)
      // The regex must match the whole prefix, so "timestamp(3)" matches through its prefix
      // "timestamp".
      case TIME() =>
        // Time types are exposed as strings
        StringType
      case "array" =>
        // array(elementType)
        ArrayType(toSparkDataType(colType.substring(pos + 1, colType.length - 1)))
      case _ => StringType
    }
  }

  private val TIME = "time|time with time zone|timestamp|timestamp with time zone".r

  def tdResultSchemaToSparkSchema(resultSchema: String): StructType = {
    import org.json4s._
    import org.json4s.jackson.JsonMethods._

    // Expects a JSON array of [name, type] string pairs. Entries of any other shape are dropped,
    // and a non-array value yields an empty schema.
    val schema: Seq[StructField] = parse(resultSchema) match {
      case JArray(arr) =>
        arr.collect {
          case JArray(List(JString(colName), JString(colType))) =>
            StructField(colName, toSparkDataType(colType), nullable = true)
        }
      case _ => Seq.empty
    }
    StructType(schema)
  }

  implicit class RichTDClient(tdClient: TDClient) extends LogSupport {

    def waitJobCompletion(jobId: String): TDJobSummary = {
      // Wait until the job has finished
      val backoff = new ExponentialBackOff()
      val deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(120)
      var tdJob: TDJobSummary = null
      do {
        if (System.currentTimeMillis() > deadline) {
          throw new IllegalStateException(f"waiting job ${jobId} has timed out")
        }
        val nextWait = backoff.nextWaitTimeMillis
        debug(f"Check the state of job ${jobId} in ${nextWait / 1000.0}%.2f sec.")
        Thread.sleep(nextWait)
        tdJob = tdClient.jobStatus(jobId)
      }
      while (!tdJob.getStatus.isFinished)

      tdJob
    }

    def getResultSchema(jobId: String, engine: String): StructType = {
      val jobInfo: TDJob = tdClient.jobInfo(jobId)
      val resultSchema = if (!jobInfo.getResultSchema.isPresent) {
        val database = jobInfo.getDatabase
        // In case result schema information is not available, check the schema by adding "WHERE 1 = 0" clause
        val sqlForFetchingResultSchema =
        s"""-- td-spark schema check query for job ${jobId}
               |select * from (${jobInfo.getQuery}) t where 1=0""".stripMargin
        val schemaJobId = engine match {
          case "presto" =>
            tdClient.submit(TDJobRequest.newPrestoQuery(database, sqlForFetchingResultSchema))
          case "hive" =>
            tdClient.submit(TDJobRequest.newHiveQuery(database, sqlForFetchingResultSchema))
          case other =>
            throw new IllegalArgumentException(s"Unknown engine type: ${other}")
        }
        debug(s"Checking DataFrame schema with job ${schemaJobId}")
        waitJobCompletion(schemaJobId)
        tdClient.jobInfo(schemaJobId).getResultSchema
      }
      else {
        jobInfo.getResultSchema
      }
      // If even the schema-check job records no schema, the relation gets an empty StructType.
      if (resultSchema.isPresent) {
        tdResultSchemaToSparkSchema(resultSchema.get())
      }
      else {
        StructType(Seq.empty)
      }
    }
  }
}

case class TDJobRelation(
    private val td: TDSparkContext,
    jobId: String,
    engine: String
)(@transient val sqlContext: SQLContext)
    extends BaseRelation
    with TableScan
    with LogSupport {
  import TDJobRelation._

  def df: DataFrame = td.sqlContext.baseRelationToDataFrame(this)

  /**
   * Tells Spark the rows from buildScan need no conversion to its internal form.
   */
  override def needConversion: Boolean = false

  private def tdClient: TDClient = td.service.newTDClient(td.overrideConfig)

  /**
   * Resolved once per relation; this may submit a job and block until it finishes.
   */
  lazy val schema: StructType = tdClient.getResultSchema(jobId, engine)

  override def buildScan(): RDD[Row] = {
    val tmpDir = TDSparkContext.getOrCreateSparkApplicationLocalDir(td.sqlContext.td.conf)
    new TDJobRelationRDD(td, schema, jobId, tmpDir)
  }
}

/**
 * The whole job result is one partition with index 0.
 */
case class TDJobResultPartiion(jobId: String) extends Partition {
  def index: Int = 0
}
