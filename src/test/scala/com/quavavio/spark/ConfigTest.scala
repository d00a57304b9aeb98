/*
 * Checks how plain string maps become configuration: writer options from data source parameters,
 * service hosts and timeouts from spark.td keys, and the retry policy for drops. Each test builds
 * its values straight from literal maps and compares them to expected case-class values or
 * exception types; the retry test shares only a local call counter between its body and its
 * assertions.
 */
package com.quavavio.spark

import com.quavavio.client.{TDClientException, TDClientHttpConflictException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConfigTest {

  @Test def writerOptions(): Unit = {
    val w = TDSparkWriter.fromSparkParameters(
      Map("table" -> "db.t", "timeShuffle" -> "false", "maxRowCountPerPartition" -> "5000", "path" -> "x")
    )
    // The expected writer has forceRepartition true though no such key is given, and the extra
    // "path" key leaves no trace in it; "5000" parses to the row count.
    assertEquals(TDSparkWriter("db.t", timeShuffle = false, forceRepartition = true, maxRowCountPerPartition = 5000), w)

    // A value that does not convert, and one out of range, both give IllegalArgumentException
    for (
      bad <- Seq(
        Map("table" -> "db.t", "maxRowCountPerPartition" -> "many"),
        Map("table" -> "db.t", "forceRepartition" -> "yes"),
        Map("table" -> "db.t", "maxRowCountPerPartition" -> "50"),
        Map("timeShuffle" -> "true")
      )
    ) {
      // The four maps fail for different reasons: a count that is not a number, a flag that is not
      // a boolean, a count of 50 that the code rejects, and no "table" key at all.
      assertThrows(classOf[IllegalArgumentException], () => TDSparkWriter.fromSparkParameters(bad))
    }
  }

  /**
   * The first read gives only a key and a timeout, so the hosts are the defaults and "30" becomes
   * Some(30L).
   */
  @Test def serviceConfig(): Unit = {
    val site = TDServiceConfig.read(Map("spark.td.apikey" -> "1234/k", "spark.td.http_client.idle_timeout" -> "30"))
    assertEquals(
      ("1234/k", "api.quavavio.com", "api-presto.quavavio.com", "api-plazma.quavavio.com", Some(30L)),
      (site.apiKey, site.tdApi, site.prestoApi, site.plazmaApi, site.idleTimeout)
    )

    // Host settings win over the site file
    val hosts = TDServiceConfig.read(
      Map(
        "spark.td.site"            -> "us",
        "spark.td.api.host"        -> "http://127.0.0.1:1",
        "spark.td.presto_api.host" -> "http://127.0.0.1:2",
        "spark.td.plazma_api.host" -> "http://127.0.0.1:3"
      )
    )
    assertEquals(
      Seq("http://127.0.0.1:1", "http://127.0.0.1:2", "http://127.0.0.1:3"),
      Seq(hosts.tdApi, hosts.prestoApi, hosts.plazmaApi)
    )

    // An unknown site takes the defaults
    assertEquals(TDServiceConfig(), TDServiceConfig.read(Map("spark.td.site" -> "nowhere")))
  }

  @Test def dropRetriesOnlyConflicts(): Unit = {
    var calls = 0
    // The first run throws a conflict and the second returns, so the block runs twice and its
    // value is passed through.
    val result = TDClientService.retryOnDropFailure.run {
      calls += 1
      if (calls == 1) throw new TDClientHttpConflictException("busy")
      "dropped"
    }
    assertEquals(("dropped", 2), (result, calls))

    // The counter is reset so it counts only the runs of the second block.
    calls = 0
    val e = assertThrows(
      classOf[TDClientException],
      () =>
        TDClientService.retryOnDropFailure.run {
          calls += 1
          throw new TDClientException(500, "broken")
        }
    )
    // A 500 error is not retried: the block runs once and the caller gets the original exception
    // with its status.
    assertEquals((500, 1), (e.getStatusCode, calls))
  }
}
