/*
 * Gives a Spark SQL session access to remote databases, tables, partitioned tables and Presto,
 * Hive or Pig jobs. Each public method first emits a usage event through a logger taken from a
 * shared service, then hands off to TDTable, TDDatabase, UDP, the Presto relation or a client made
 * by the service. A mutable current-database name, which starts as "sample_datasets", fills in
 * unqualified table names and the default database for queries. The companion object builds
 * contexts from the Spark configuration. It also registers a shutdown listener and initializes
 * logging, but only for the first context created in the process, and it has helpers for
 * per-application local directories.
 */
package com.quavavio.spark

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import com.quavavio.client.model.{TDColumn, TDColumnType, TDJob, TDJobRequest}
import com.quavavio.spark.TDSparkContext.TDSparkConf
import com.quavavio.spark.TDSparkMetrics.TDSparkFunctionUsage
import com.quavavio.spark.plazma.UDP
import com.quavavio.spark.presto.TDPrestoRelation
import org.apache.spark.scheduler.{SparkListener, SparkListenerApplicationEnd}
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.SparkContext
import wvlet.airframe.{Design, newDesign}
import wvlet.log.{LogSupport, Logger}

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
  * TDSparkContext provides QuavaVio specific APIs.
  *
  * Create an instance with TDSparkContext(sqlContext).
  */
case class TDSparkContext private (applicationId: String,
                                   conf: TDSparkConf,
                                   @transient val sqlContext: SQLContext,
                                   val extraDesign: Design = newDesign,
                                   overrideConfig: Option[TDServiceConfig] = None
                                  ) extends LogSupport {

  override def toString: String = {
    // Entries whose key begins with spark.td.apikey are left out of the string. For example, conf
    // {spark.td.apikey -> k, spark.td.a -> b} with id app-1 prints TDSparkContext(app-1,spark.td.a
    // -> b).
    val p = conf.filterNot(_._1.startsWith("spark.td.apikey")).map { case (k, v) => s"${k} -> ${v}" }.mkString(", ")
    s"TDSparkContext(${applicationId},${p})"
  }

  /**
    * Set the logging level. E.g., DEBUG, INFO, WARN, ERROR, etc.
    */
  def setLogLevel(level: String): Unit = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.setLogLevel(String)", Seq(level))))

    info(s"Setting the log level of com.quavavio.spark to ${level}")
    // Changes the level only for loggers under TD_SPARK_PACKAGE, and the usage event above is
    // emitted before the change takes effect.
    Logger(TD_SPARK_PACKAGE).setLogLevel(wvlet.log.LogLevel(level))
  }

  /**
    * Get a table data of the given name.
    *
    * @param from lower unix time value (inclusive)
    * @param to   upper unix time value (exclusive)
    */
  def df(name: String, from: Long = Long.MinValue, to: Long = Long.MaxValue): DataFrame = {
    // The defaults span the whole Long range, so with no bounds given the filter is as wide as
    // possible. One call records three usage events: this one, table(String) and
    // table(TDTableName).
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.df(String, Long, Long)", Seq(name, from.toString, to.toString))))
    table(name).withinUnixTimeRange(from, to).df
  }

  def df(name: String, from: String, to: String): DataFrame = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.df(String, String, String)", Seq(name, from, to))))
    table(name).withinTimeRange(from, to).df
  }

  /**
    * Resolve a table name string (e.g., table_name or my_db.table_name)
    */
  def table(name: String): TDTable = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.table(String)", Seq(name))))
    // Delegates to the overload below, which emits its own event, so a call by name records two
    // events.
    table(toTableName(name))
  }

  def table(table: TDTableName): TDTable = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.table(TDTableName)", Seq(table.toString))))
    new TDTable(this, table)
  }

  def db(name: String): TDDatabase = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.db(String)", Seq(name))))
    new TDDatabase(this, name)
  }

  /**
   * Same result as db, recorded under a different usage name.
   */
  def database(name: String): TDDatabase = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.database(String)", Seq(name))))
    new TDDatabase(this, name)
  }

  def createTableIfNotExists(name: String): Unit = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.createTableIfNotExists(String)", Seq(name))))
    table(name).createIfNotExists
  }

  def dropTableIfExists(name: String): Unit = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.dropTableIfExists(String)", Seq(name))))
    table(name).dropIfExists
  }

  def swapTables(table1: String, table2: String): Unit = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.swapTables(String, String)", Seq(table1, table2))))
    // Only table1 goes through name resolution here; table2 is passed to swapTableWith as the raw
    // string.
    table(table1).swapTableWith(table2)
  }

  def createDatabaseIfNotExists(name: String): Unit = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.createDatabaseIfNotExists(String)", Seq(name))))
    db(name).createIfNotExists
  }

  def dropDatabaseIfExists(name: String): Unit = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.dropDatabaseIfExists(String)", Seq(name))))
    db(name).dropIfExists
  }

  /**
    * Create a new user-defined partitioning table
    * (UDP) table with long type partitioning keys
    */
  def createLongPartitionedTable(name: String, longTypeColumnName: String): TDTable = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.createLongPartitionedTable(String, String)", Seq(name, longTypeColumnName))))
    // Resolves the name with toTableName directly, so no table usage events are added. The table
    // gets a single LONG partitioning column.
    UDP.createNewUDP(this, toTableName(name), Seq(new TDColumn(longTypeColumnName, TDColumnType.LONG)))
  }

  /**
    * Create a new user-defined partitioning table
    * (UDP) table with string type partitioning keys
    */
  def createStringPartitionedTable(name: String, stringTypeColumnName: String): TDTable = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.createStringPartitionedTable(String, String)", Seq(name, stringTypeColumnName))))
    UDP.createNewUDP(this, toTableName(name), Seq(new TDColumn(stringTypeColumnName, TDColumnType.STRING)))
  }

  /**
   * Marked transient so it is not written out with the context. Being lazy, it is rebuilt through
   * getOrCreate on first access after deserialization.
   */
  @transient private[spark] lazy val service = TDSparkService.getOrCreate(conf, extraDesign)
  // This runs on every construction, including the copy made by withApiKey, and forces the lazy
  // service; the service's one failure listener is added only by the first of them.
  if (service.failureListenerAdded.compareAndSet(false, true)) sqlContext.sparkContext.addSparkListener(service.failureListener)
  /**
   * Carries the overriding API key when the context was made by withApiKey, and none otherwise.
   */
  private[spark] val metrics = new TypedTDMetrics[TDSparkFunctionUsage](apiKey = overrideConfig.map(_.apiKey))
  /**
   * Looked up on every call rather than cached.
   */
  private def usageLogger: TypedTDLogger[TDSparkFunctionUsage] = service.tdLoggerFactory.getTDLogger[TDSparkFunctionUsage]

  /**
   * Kept in the class body, not the constructor, so a copy made by withApiKey starts again at
   * "sample_datasets".
   */
  private var _context = "sample_datasets"

  /**
   * Nothing checks that the database exists; the name is stored and returned as given.
   */
  def use(context:String): String = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.use(String)", Seq(context))))
    _context = context
    info(s"Use ${_context}")
    _context
  }

  def withApiKey(apikey: String): TDSparkContext = {
    // Emits no usage event. The copy keeps applicationId, conf, sqlContext and extraDesign,
    // replaces only the API key in the service config, and resets the current database.
    this.copy(overrideConfig = Some(service.serviceConfig.copy(apiKey = apikey)))
  }

  /**
   * Sees only the spark.td-prefixed entries plus the two added by tdSparkConf.
   */
  private[spark] def get(key:String): Option[String] = conf.get(key)
  private[spark] def getOrElse(key:String, default: => String): String = conf.getOrElse(key, default)

  def databases: Seq[TDDatabase] = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.databases")))
    // Builds a new client on each call, using the overriding key when one is set.
    service.newTDClient(overrideConfig).listDatabaseNames().asScala.map(x => TDDatabase(this, x)).toSeq
  }

  def tableNames: Seq[String] = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.tableNames")))
    // Goes through tables, which in turn calls db, so one call records three usage events.
    tables.map(_.table.table)
  }

  def tables: Seq[TDTable] = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.tables")))
    info(s"Listing tables in ${_context} database")
    db(_context).tables
  }

  /**
    * Use Presto to read table data
    */
  def presto(sql: String, database: String = _context): DataFrame = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.presto(String, String)", Seq(sql, database))))
    TDPrestoRelation
      .newRelation(this, sql, database)
      .df
  }

  /**
    * Submit a Presto query and return the relation of its job result
    */
  def prestoJob(sql: String, database: String = _context): TDJobRelation = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.prestoJob(String, String)", Seq(sql, database))))
    // Returns once the job is submitted; the relation refers to the job by its id.
    submitJob(sql, database, "presto")
  }

  def executePresto(sql:String, database: String = _context): Unit = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.executePresto(String, String)", Seq(sql, database))))
    info(s"Execute Presto statement:\n${sql}")
    // Runs the statement over JDBC and discards any result.
    service.newPrestoJDBCClient(overrideConfig).execute(sql, database)
  }

  /**
    * Submit a Hive query and return the relation of its job result
    */
  def hiveJob(sql: String, database: String = _context): TDJobRelation = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.hiveJob(String, String)", Seq(sql, database))))
    submitJob(sql, database, "hive")
  }

  def submitJob(sql: String, database: String = _context, engine: String = "presto"): TDJobRelation = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.submitJob(String, String)", Seq(sql, database, engine))))
    // Matching is exact and case-sensitive; "Presto" throws IllegalArgumentException, but only
    // after the usage event has been emitted.
    val req = engine match {
      case "presto" => TDJobRequest.newPrestoQuery(database, sql)
      case "pig"   => TDJobRequest.newPigQuery(database, sql)
      case "hive"   => TDJobRequest.newHiveQuery(database, sql)
      case _ => throw new IllegalArgumentException(s"Unknown engine type: ${engine}")
    }
    val jobId = service.newTDClient(overrideConfig).submit(req)
    info(s"Submitted job ${jobId}:\n${sql}")
    // The SQLContext goes in a second parameter list, separate from the job fields.
    TDJobRelation(this, jobId = jobId, engine = engine)(sqlContext)
  }

  def jobInfo(jobId: String): TDJob = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.jobInfo(String)", Seq(jobId))))
    service.newTDClient(overrideConfig).jobInfo(jobId)
  }

  def jobResult(jobId: String, engine:String = "presto"): DataFrame = {
    usageLogger.emit(metrics.withEvent(TDSparkFunctionUsage("TDSparkContext.jobResult(String, String)", Seq(jobId, engine))))
    // Submits nothing; it wraps an existing job id in a relation and returns its DataFrame.
    TDJobRelation(this, jobId, engine = engine)(sqlContext)
      .df
  }

  /**
    * Parse the input table name and convert it into TDTableName.
    * If the input table name does not contain a database name,
    * TDSparkContext will use the context database
    */
  private def toTableName(fullName:String): TDTableName = {
    // Splits on a literal dot. "db1.logs" becomes (db1, logs) and "logs" becomes (current db,
    // logs). Any other count of parts, such as "a.b.c", is kept whole as a table name in the
    // current database.
    val ss = fullName.split("\\.")
    if(ss.length == 2) {
      TDTableName(ss(0), ss(1))
    }
    else {
      TDTableName(_context, fullName)
    }
  }
}

object TDSparkContext extends Serializable {
  type TDSparkConf = Map[String, String]
  /**
   * Guards the one-time logger setup and application-end listener across all contexts in the
   * process.
   */
  private val shutdownHookRegisterd: AtomicBoolean = new AtomicBoolean(false)

  def apply(sqlContext:SQLContext): TDSparkContext = {
    createTDSparkContext(sqlContext)
  }

  /**
    * Extract Spark configurations starting with spark.td prefix.
    */
  private[spark] def tdSparkConf(sc: SparkContext): TDSparkConf = {
    // Because the right side of ++ wins, the two added entries replace any user-set
    // spark.td.applicationId or spark.td.local.dir.
    sc.getConf.getAll
      .filter(_._1.startsWith("spark.td"))
      .toMap ++
      Map(
        "spark.td.applicationId" -> sc.applicationId,
        "spark.td.local.dir" -> sparkLocalDir(sc)
      )
  }

  private[spark] def createTDSparkContext(sqlContext: SQLContext, extraDesign: Design = newDesign): TDSparkContext = {
    val sc = sqlContext.sparkContext

    // Only the first caller gets past this; later calls skip setup even when they come with a
    // different SparkContext.
    if(shutdownHookRegisterd.compareAndSet(false, true)) {
      // Initialize the logger
      initLogger

      Logger.setDefaultLogLevel(wvlet.log.LogLevel.INFO)
      // Make sure TDClient is terminated properly
      sqlContext.sparkContext.addSparkListener(new SparkListener() {
        override def onApplicationEnd(applicationEnd: SparkListenerApplicationEnd): Unit = {
          // Shutdown the service
          TDSparkService.shutdown
        }
      })
    }

    // Every new context starts without an override config.
    new TDSparkContext(sc.applicationId, tdSparkConf(sc), sqlContext, extraDesign)
  }

  private[spark] def sparkLocalDir(sc:SparkContext): String = {
    // Reading an unset key throws; Try turns that into None, so the JVM temp directory is used
    // instead.
    Try(sc.getConf.get("spark.local.dir"))
      .toOption
      .getOrElse(System.getProperty("java.io.tmpdir"))
  }

  private[spark] def getOrCreateSparkApplicationLocalDir(conf: TDSparkConf): File = {
    // Get the root temporary directory
    val tmpDir = new File(new File(conf("spark.td.local.dir")), conf("spark.td.applicationId"))
    if (!tmpDir.exists()) {
      // Creates any missing parents too.
      tmpDir.mkdirs()
    }
    tmpDir
  }

  private[spark] def withTempDir[A](tempDir: File)(body: => A): A = {
    // The finally block runs whether body returns or throws. File.delete removes the directory
    // only when it is empty, and body's result is passed through unchanged.
    tempDir.mkdirs()
    try {
      body
    } finally {
      tempDir.delete()
    }
  }

}
