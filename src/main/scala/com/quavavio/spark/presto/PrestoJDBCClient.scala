package com.quavavio.spark.presto

import java.net.URI
import java.sql.{Connection, ResultSet}
import java.util.Properties

import com.quavavio.spark.TDServiceConfig
import io.prestosql.jdbc.PrestoDriver
import wvlet.log.LogSupport

import scala.collection.mutable

object PrestoJDBCClient {
  private lazy val driver = new PrestoDriver()
}

/**
  * Runs SQL statements on the Presto API host through the Presto JDBC driver. The API key is the user name, the
  * database is the schema of the connection. Connections are kept per database until close().
  */
class PrestoJDBCClient(config: TDServiceConfig) extends LogSupport with AutoCloseable {
  import PrestoJDBCClient._

  private val connections = mutable.Map.empty[String, Connection]

  private val endpoint: URI = {
    // A bare host name is reached over https
    val e = if (config.prestoApi.matches("^https?://.*")) config.prestoApi else s"https://${config.prestoApi}"
    new URI(e)
  }
  private val useSSL: Boolean = endpoint.getScheme == "https"

  private def jdbcUrl(database: String): String = {
    val port = if (endpoint.getPort == -1) (if (useSSL) 443 else 80) else endpoint.getPort
    s"jdbc:presto://${endpoint.getHost}:${port}/td-presto/${database}"
  }

  private def connection(database: String): Connection = synchronized {
    connections.getOrElseUpdate(database, {
      val props = new Properties()
      props.setProperty("user", config.apiKey)
      if (useSSL) {
        props.setProperty("SSL", "true")
      }
      val url = jdbcUrl(database)
      debug(s"Connecting to ${url}")
      driver.connect(url, props)
    })
  }

  def execute(sql: String, database: String = "information_schema"): Unit = {
    val stmt = connection(database).createStatement()
    try {
      if (stmt.execute(sql)) {
        // Read the rows to the end so that the statement runs to completion
        val rs = stmt.getResultSet
        try {
          while (rs.next()) {}
        } finally {
          rs.close()
        }
      }
    } finally {
      stmt.close()
    }
  }

  def query[A](sql: String, database: String)(f: ResultSet => A): A = {
    val stmt = connection(database).createStatement()
    try {
      val rs = stmt.executeQuery(sql)
      try {
        f(rs)
      } finally {
        rs.close()
      }
    } finally {
      stmt.close()
    }
  }

  override def close(): Unit = synchronized {
    connections.values.foreach(_.close())
    connections.clear()
  }
}
