package com.quavavio.spark

import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedDeque}
import java.util.concurrent.atomic.AtomicBoolean

import com.quavavio.client.TDClient
import com.quavavio.spark.TDSparkContext.TDSparkConf
import com.quavavio.spark.TDSparkMetrics.TDSparkExceptionReport
import com.quavavio.spark.fluency.FluencyEventLogger
import com.quavavio.spark.http.{JDKHttpChannel, TDHttpClient}
import com.quavavio.spark.mpc.IOManager
import com.quavavio.spark.plazma.{PlazmaAPIClient, PlazmaAPIClientService, PlazmaAPIConfig}
import com.quavavio.spark.presto.PrestoJDBCClient
import org.apache.spark.scheduler.{JobSucceeded, SparkListener, SparkListenerJobEnd}
import wvlet.airframe.Design
import wvlet.log.LogSupport

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
  * The clients and channels shared by every TDSparkContext of one configuration in this JVM (driver or executor).
  * Each part is made on first use and closed by close().
  */
class TDSparkService(conf: TDSparkConf) extends LogSupport with AutoCloseable {

  val serviceConfig: TDServiceConfig = TDServiceConfig.read(conf)

  private val closers = new ConcurrentLinkedDeque[() => Unit]()
  private def closeOnShutdown[A](a: A)(close: A => Unit): A = {
    closers.push(() => close(a))
    a
  }

  private lazy val tdClientService = closeOnShutdown(new TDClientService(serviceConfig, conf))(_.close())
  private lazy val httpChannel     = closeOnShutdown(new JDKHttpChannel(serviceConfig))(_.close())
  private lazy val plazmaAPIClientService = new PlazmaAPIClientService(serviceConfig, httpChannel)
  private val prestoJDBCClients = new ConcurrentHashMap[TDServiceConfig, PrestoJDBCClient]().asScala

  def newTDClient(overrideConfig: Option[TDServiceConfig]): TDClient = tdClientService.newTDClient(overrideConfig)

  def newPlazmaAPIClient(overrideConfig: Option[TDServiceConfig]): PlazmaAPIClient =
    plazmaAPIClientService.newPlazmaAPIClient(overrideConfig)

  /**
    * One client per configuration, closed with the service
    */
  def newPrestoJDBCClient(overrideConfig: Option[TDServiceConfig]): PrestoJDBCClient = {
    val config = overrideConfig.getOrElse(serviceConfig)
    prestoJDBCClients.getOrElseUpdate(config, closeOnShutdown(new PrestoJDBCClient(config))(_.close()))
  }

  lazy val tdWriter: TDWriter = new TDWriter(TDWriterConfig())

  lazy val ioManager: IOManager = closeOnShutdown(new IOManager(serviceConfig))(_.close())

  lazy val tdLoggerFactory: TDLoggerFactory = {
    val plazmaAPIConfig = PlazmaAPIConfig(apiKey = serviceConfig.apiKey, apiEndpoint = serviceConfig.plazmaApi)
    val eventLogger = closeOnShutdown(
      new FluencyEventLogger(FluencyEventLogger.newFluency(new TDHttpClient(httpChannel), plazmaAPIConfig))
    )(_.close())
    new TDLoggerFactory(conf, eventLogger)
  }

  /**
    * Set once failureListener is added to the SparkContext, so a failed job is reported once
    */
  private[spark] val failureListenerAdded = new AtomicBoolean(false)

  /**
    * Reports a failed Spark job as a TDSparkExceptionReport event
    */
  lazy val failureListener: SparkListener = new SparkListener {
    private val metrics = new TypedTDMetrics[TDSparkExceptionReport]()
    override def onJobEnd(jobEnd: SparkListenerJobEnd): Unit = {
      jobEnd.jobResult match {
        case JobSucceeded =>
        // The failure type, JobFailed(exception), is private to Spark: its exception is read as a product field
        case failed: Product =>
          failed.productIterator.collectFirst { case e: Throwable => e }.foreach { e =>
            tdLoggerFactory.getTDLogger[TDSparkExceptionReport].emit(metrics.withEvent(TDSparkExceptionReport(e)))
          }
        case _ =>
      }
    }
  }

  /**
    * Closes every part made so far, the last made first
    */
  override def close(): Unit = {
    Iterator.continually(closers.poll()).takeWhile(_ != null).foreach { c =>
      try {
        c()
      } catch {
        case NonFatal(e) => warn(s"Failed to close a service: ${e.getMessage}")
      }
    }
  }
}

object TDSparkService extends LogSupport {
  private val services = new ConcurrentHashMap[(TDSparkConf, Design), TDSparkService]().asScala

  /**
    * The service of this configuration, made on first use
    */
  def getOrCreate(conf: TDSparkConf, extraDesign: Design): TDSparkService = synchronized {
    services.getOrElseUpdate((conf, extraDesign), new TDSparkService(conf))
  }

  /**
    * Closes every service. A later getOrCreate makes new ones.
    */
  def shutdown: Unit = synchronized {
    info("Shutting down td-spark services")
    services.values.foreach(_.close())
    services.clear()
  }
}
