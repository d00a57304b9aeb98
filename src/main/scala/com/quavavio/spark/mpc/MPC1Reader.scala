package com.quavavio.spark.mpc

import java.io.File
import java.nio.channels.Channels
import java.nio.charset.StandardCharsets

import com.quavavio.client.model.TDColumn
import com.quavavio.partition.mpc.MPCFile
import com.quavavio.partition.mpc.buffer.IoBufferAllocator
import com.quavavio.partition.mpc.filter.ReadableByteChannelFilterSource
import com.quavavio.partition.mpc.filter.gzip.GzipInputFilterFactory
import com.quavavio.partition.mpc.reader.LimitedReadableByteChannel
import com.quavavio.partition.mpc.reader.input.{InputFile, InputFilterMessageBufferInput, SharedLocalInputFile}
import com.quavavio.spark.TypeConverters
import com.quavavio.spark.plazma.PlazmaUrl
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, GenericArrayData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.msgpack.core.{MessagePack, MessageUnpacker}
import org.msgpack.value.{Value, ValueType}
import wvlet.log.LogSupport

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
  * Reads the rows of MPC1 partition files
  */
class MPC1Reader(httpStorage: HttpStorage, tdSchema: Array[TDColumn]) extends LogSupport {

  /**
    * Downloads the file into tmpDir and reads the given columns of its rows; the file is deleted on close.
    */
  def createColumnSetReader(url: PlazmaUrl, columns: Array[String], tmpDir: File): MPC1ColumnSetReader = {
    tmpDir.mkdirs()
    val file = File.createTempFile("mpc1-", ".tmp", tmpDir)
    try {
      httpStorage.download(url, file)
      val types = columns.map(MPC1Reader.sparkTypeOf(tdSchema, _))
      new MPC1ColumnSetReader(MPC1ColumnCursor.open(new SharedLocalInputFile(file), columns), types, () => file.delete())
    } catch {
      case e: Throwable =>
        file.delete()
        throw e
    }
  }
}

object MPC1Reader {
  def sparkTypeOf(tdSchema: Array[TDColumn], column: String): DataType = {
    tdSchema.find(_.getName == column).map(c => TypeConverters.toSparkDataType(c.getType)).getOrElse(NullType)
  }

  /**
    * A msgpack value as a Spark internal value of the given type; nil, or a value that has no such form, gives null
    */
  def convert(v: Value, dataType: DataType): Any = {
    if (v.isNilValue) {
      null
    } else {
      dataType match {
        case LongType =>
          v.getValueType match {
            case ValueType.INTEGER => v.asIntegerValue().toLong
            case ValueType.FLOAT   => v.asFloatValue().toDouble.toLong
            case ValueType.BOOLEAN => if (v.asBooleanValue().getBoolean) 1L else 0L
            case ValueType.STRING  => Try(v.asStringValue().asString().trim.toLong).getOrElse(null)
            case _                 => null
          }
        case DoubleType =>
          v.getValueType match {
            case ValueType.INTEGER => v.asIntegerValue().toLong.toDouble
            case ValueType.FLOAT   => v.asFloatValue().toDouble
            case ValueType.STRING  => Try(v.asStringValue().asString().trim.toDouble).getOrElse(null)
            case _                 => null
          }
        case StringType =>
          v.getValueType match {
            case ValueType.STRING | ValueType.BINARY => UTF8String.fromBytes(v.asRawValue().asByteArray())
            case ValueType.ARRAY | ValueType.MAP     => UTF8String.fromString(v.toJson)
            case _                                   => UTF8String.fromString(v.toString)
          }
        case ArrayType(elementType, _) if v.isArrayValue =>
          new GenericArrayData(v.asArrayValue().list().asScala.map(convert(_, elementType)).toArray)
        case MapType(keyType, valueType, _) if v.isMapValue =>
          val m = v.asMapValue().map().asScala.toSeq
          ArrayBasedMapData(m.map(x => convert(x._1, keyType)).toArray, m.map(x => convert(x._2, valueType)).toArray)
        case _ => null
      }
    }
  }
}

/**
  * Unpackers of the column blocks of one MPC1 file: one per requested column (None for a column the file does not
  * have), and a row counter, which is the unpacker of the first requested column the file has, or else of the
  * file's first column.
  */
private[mpc] class MPC1ColumnCursor(input: InputFile, val columns: Array[Option[MessageUnpacker]], counter: Option[MessageUnpacker])
    extends AutoCloseable {

  private val counterIsColumn = columns.exists(_.isDefined)

  def hasNextRow: Boolean = counter.exists(_.hasNext)

  /**
    * Call after reading a value of every requested column: moves the counter on when it is not one of them
    */
  def endRow(): Unit = if (!counterIsColumn) counter.foreach(_.skipValue())

  override def close(): Unit = {
    (columns.flatten ++ counter).distinct.foreach(_.close())
    input.close()
  }
}

private[mpc] object MPC1ColumnCursor {
  private val allocator = new IoBufferAllocator()

  def open(input: InputFile, columnNames: Array[String]): MPC1ColumnCursor = {
    try {
      val headerChannel = input.openChannel(0, input.size())
      val header =
        try {
          MPCFile.readHeaderAndColumnInfo(headerChannel, input.size())
        } finally {
          headerChannel.close()
        }
      val infos  = header.getColumnList.asScala.toSeq
      val byName = infos.map(c => new String(c.getName, StandardCharsets.UTF_8) -> c).toMap
      def unpacker(info: MPCFile.ColumnInfo): MessageUnpacker = {
        val source = new ReadableByteChannelFilterSource(input.openChannel(info.getOffset, info.getSize), allocator)
        val filter = GzipInputFilterFactory.get(allocator).newInputFilter()
        filter.setSource(source)
        MessagePack.newDefaultUnpacker(new InputFilterMessageBufferInput(filter))
      }
      val columns = columnNames.map(byName.get(_).map(unpacker))
      val counter = columns.flatten.headOption.orElse(infos.headOption.map(unpacker))
      new MPC1ColumnCursor(input, columns, counter)
    } catch {
      case e: Throwable =>
        input.close()
        throw e
    }
  }

  /**
    * The file at the URL, read by byte ranges
    */
  class HttpInputFile(httpStorage: HttpStorage, url: PlazmaUrl) extends InputFile {
    override def openChannel(offset: Long, limit: Long): java.nio.channels.ReadableByteChannel = {
      new LimitedReadableByteChannel(Channels.newChannel(httpStorage.openRange(url, offset, limit)), limit)
    }
    override def size(): Long   = url.size
    override def close(): Unit = {}
  }
}

/**
  * The rows of the requested columns, as InternalRows of the given Spark types
  */
class MPC1ColumnSetReader(cursor: MPC1ColumnCursor, types: Array[DataType], onClose: () => Unit)
    extends Iterator[InternalRow]
    with AutoCloseable {

  override def hasNext: Boolean = cursor.hasNextRow

  override def next(): InternalRow = {
    val values = new Array[Any](types.length)
    var i      = 0
    while (i < types.length) {
      cursor.columns(i).foreach { u =>
        values(i) = MPC1Reader.convert(u.unpackValue(), types(i))
      }
      i += 1
    }
    cursor.endRow()
    new GenericInternalRow(values)
  }

  override def close(): Unit = {
    try {
      cursor.close()
    } finally {
      onClose()
    }
  }
}
