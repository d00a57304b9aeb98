// Stands in for the airframe control module (wvlet.airframe.control.Retry / ResultClass), which no registry here
// serves. Written from this project's callers only.
package wvlet.airframe.control

import wvlet.log.Logger

import scala.util.control.NonFatal

/**
  * How an error of a retried block is classified.
  */
sealed trait ResultClass

object ResultClass {
  case class Failed(isRetryable: Boolean, cause: Throwable) extends ResultClass

  def retryableFailure(e: Throwable): Failed    = Failed(isRetryable = true, e)
  def nonRetryableFailure(e: Throwable): Failed = Failed(isRetryable = false, e)
}

object Retry {
  private val logger = Logger.of[RetryContext]

  private val retryAll: Throwable => ResultClass.Failed = e => ResultClass.retryableFailure(e)

  def withBackOff(
      maxRetry: Int = 3,
      initialIntervalMillis: Int = 100,
      maxIntervalMillis: Int = 15000,
      multiplier: Double = 1.5
  ): RetryContext = RetryContext(maxRetry, initialIntervalMillis, maxIntervalMillis, multiplier, retryAll)

  /**
    * Runs a block, retrying it with growing waits while the classifier calls its error retryable. Serializable (its
    * classifier is a Scala function), so it can be captured in Spark closures.
    */
  case class RetryContext(
      maxRetry: Int,
      initialIntervalMillis: Int,
      maxIntervalMillis: Int,
      multiplier: Double,
      resultClassifier: Throwable => ResultClass.Failed
  ) {
    def withMaxRetry(n: Int): RetryContext = copy(maxRetry = n)

    def withBackOff(
        initialIntervalMillis: Int = initialIntervalMillis,
        maxIntervalMillis: Int = maxIntervalMillis,
        multiplier: Double = multiplier
    ): RetryContext =
      copy(initialIntervalMillis = initialIntervalMillis, maxIntervalMillis = maxIntervalMillis, multiplier = multiplier)

    /**
      * Errors the given function does not take are not retried.
      */
    def retryOn(classifier: PartialFunction[Throwable, ResultClass.Failed]): RetryContext =
      copy(resultClassifier = { e: Throwable => classifier.applyOrElse(e, ResultClass.nonRetryableFailure) })

    def run[A](body: => A): A = {
      var retryCount = 0
      var waitMillis = initialIntervalMillis.toDouble
      var result: Option[A] = None
      while (result.isEmpty) {
        try {
          result = Some(body)
        } catch {
          case NonFatal(e) =>
            val failed = resultClassifier(e)
            if (!failed.isRetryable || retryCount >= maxRetry) {
              throw e
            }
            retryCount += 1
            val sleepMillis = math.min(waitMillis, maxIntervalMillis.toDouble).toLong
            logger.warn(s"[${retryCount}/${maxRetry}] Retrying in ${sleepMillis} ms after: ${e}")
            Thread.sleep(sleepMillis)
            waitMillis *= multiplier
        }
      }
      result.get
    }
  }
}
