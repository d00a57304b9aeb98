/*
 * Translates column types between the table's TDColumnType, Spark SQL DataType and the
 * msgpack-based ColumnValueType, recursing into array element types and map key and value types.
 * The mappings are not inverses: Spark integer types become INT, which comes back as LongType,
 * while Spark maps and unlisted types such as decimals become STRING. canDescribeInUnsafeRow then
 * checks a ColumnValueType tree for kinds it accepts.
 */
package com.quavavio.spark

import com.quavavio.client.model.TDColumnType
import com.quavavio.client.model.TDColumnType._
import com.quavavio.partition.mpc.reader.columnar.ColumnValueType
import com.google.common.collect.ImmutableList
import org.apache.spark.sql.types.{
  ArrayType,
  DataType,
  DataTypes,
  DoubleType,
  LongType,
  MapType,
  NullType,
  StringType
}
import org.msgpack.value.ValueType

import scala.jdk.CollectionConverters._

object TypeConverters extends Serializable {

  def toSparkDataType(columnType: TDColumnType): DataType = {
    columnType match {
      case INT | LONG       => LongType
      case FLOAT | DOUBLE   => DoubleType
      case STRING           => StringType
      // The array and map guards come after the scalar cases; a type that matches none of them
      // becomes NullType.
      case _ if columnType.isArrayType =>
        ArrayType(toSparkDataType(columnType.getArrayElementType), containsNull = true)
      case _ if columnType.isMapType =>
        MapType(toSparkDataType(columnType.getMapKeyType), toSparkDataType(columnType.getMapValueType))
      case _ =>
        NullType
    }
  }

  def toTDColumnType(columnType: DataType): TDColumnType = {
    columnType match {
      case DataTypes.BinaryType | DataTypes.BooleanType | DataTypes.CalendarIntervalType | DataTypes.DateType |
          DataTypes.NullType | DataTypes.StringType | DataTypes.TimestampType =>
        TDColumnType.STRING
      case DataTypes.ByteType | DataTypes.ShortType | DataTypes.IntegerType =>
        TDColumnType.INT
      case DataTypes.LongType =>
        TDColumnType.LONG
      case DataTypes.FloatType =>
        TDColumnType.FLOAT
      case DataTypes.DoubleType =>
        TDColumnType.DOUBLE
      // For example, ArrayType(IntegerType) becomes newArrayType(INT), which toSparkDataType turns
      // back into ArrayType(LongType, containsNull = true).
      case a: ArrayType =>
        TDColumnType.newArrayType(toTDColumnType(a.elementType))
      case m: MapType =>
        // TODO Support map type
        TDColumnType.STRING
      case _ =>
        // TODO Support decimal type
        TDColumnType.STRING
    }
  }

  def toColumnValueType(columnType: TDColumnType): ColumnValueType = {
    columnType match {
      case INT | LONG =>
        new ColumnValueType(ValueType.INTEGER)
      case STRING =>
        new ColumnValueType(ValueType.STRING)
      case DOUBLE | FLOAT =>
        new ColumnValueType(ValueType.FLOAT)
      // Container types carry their inner types as parameter types, one for arrays and key then
      // value for maps; any other type becomes NIL.
      case _ if columnType.isArrayType =>
        new ColumnValueType(ValueType.ARRAY,
                            ImmutableList.of(toColumnValueType(columnType.getArrayElementType))
        )
      case _ if columnType.isMapType =>
        new ColumnValueType(
          ValueType.MAP,
          ImmutableList
            .of(toColumnValueType(columnType.getMapKeyType), toColumnValueType(columnType.getMapValueType))
        )
      case _ =>
        new ColumnValueType(ValueType.NIL)
    }
  }

  def canDescribeInUnsafeRow(columnValueType: ColumnValueType): Boolean = {
    columnValueType.getValueType match {
      case ValueType.INTEGER | ValueType.BOOLEAN | ValueType.FLOAT | ValueType.STRING | ValueType.NIL |
          ValueType.BINARY =>
        true
      // An array qualifies only if all its parameter types do, so an array of maps gives false, as
      // does a MAP at any depth.
      case ValueType.ARRAY =>
        columnValueType.getParameterTypes.asScala.forall(canDescribeInUnsafeRow)
      case _ => false
    }
  }

}
