package com.quavavio.spark.presto

import java.sql.ResultSet

import com.quavavio.spark.{TDJobRelation, TDSparkContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SQLContext}
import wvlet.log.LogSupport

import scala.jdk.CollectionConverters._

/**
  * The result of a Presto statement: the schema comes from the presto column type names, the rows are read
  * through the Presto JDBC client when the relation is made.
  */
case class TDPrestoRelation(schema: StructType, rows: Seq[Row])(@transient val sqlContext: SQLContext)
    extends BaseRelation
    with TableScan {

  def df: DataFrame = sqlContext.baseRelationToDataFrame(this)

  override def buildScan(): RDD[Row] = sqlContext.sparkContext.parallelize(rows, 1)
}

object TDPrestoRelation extends LogSupport {

  def newRelation(td: TDSparkContext, sql: String, database: String): TDPrestoRelation = {
    val (schema, rows) = td.service.newPrestoJDBCClient(td.overrideConfig).query(sql, database) { rs =>
      val meta = rs.getMetaData
      val schema = StructType((1 to meta.getColumnCount).map { i =>
        StructField(meta.getColumnLabel(i), TDJobRelation.toSparkDataType(meta.getColumnTypeName(i)), nullable = true)
      })
      val rows = Seq.newBuilder[Row]
      while (rs.next()) {
        rows += Row.fromSeq(schema.fields.indices.map(i => readValue(rs, i + 1, schema(i).dataType)))
      }
      (schema, rows.result())
    }
    debug(s"Read ${rows.size} rows from the Presto statement")
    TDPrestoRelation(schema, rows)(td.sqlContext)
  }

  private def readValue(rs: ResultSet, i: Int, dataType: DataType): Any = {
    // Strings are read with getString to keep the presto text of time, interval and json values
    val v = if (dataType == StringType) rs.getString(i) else rs.getObject(i)
    toSparkValue(v, dataType)
  }

  private def toSparkValue(v: Any, dataType: DataType): Any = (v, dataType) match {
    case (null, _)                             => null
    case (n: java.lang.Number, LongType)       => n.longValue()
    case (n: java.lang.Number, DoubleType)     => n.doubleValue()
    case (d: java.math.BigDecimal, _: DecimalType) => d
    case (a: java.sql.Array, ArrayType(elementType, _)) =>
      a.getArray.asInstanceOf[Array[AnyRef]].map(toSparkValue(_, elementType)).toSeq
    // The driver gives the arrays inside an array as lists
    case (l: java.util.List[_], ArrayType(elementType, _)) => l.asScala.map(toSparkValue(_, elementType)).toSeq
    case (x, StringType) => x.toString
    case (x, _)          => x
  }
}
