/*
 * Works out, from Spark source filters, the set of values each user-defined partitioning column
 * can take, and turns them into the bucket numbers a query touches. UDPKeysIndex turns a column's
 * equality, IN, AND and OR conditions into a UDPKeyDomain, and implicit String and Long instances
 * supply the value type. bucketNumbers builds one domain per partition column and returns nothing
 * unless every column has a non-empty one. It then lays out the cross product of the domains as
 * aligned BucketBlocks and asks the column-wise bucket function for one bucket per combination.
 */
package com.quavavio.spark.plazma

import com.quavavio.client.model.TDColumnType
import com.quavavio.partition.bucket.BucketBlock
import com.quavavio.spark._
import com.quavavio.spark.TDPartitioner.UDPKeys
import org.apache.spark.sql.sources._

import scala.reflect.ClassTag

trait UDPKeysIndex[T] extends TDPredicatePushdown {

  /**
   * Equality and IN cases build a domain from their own values only, while CondOr joins the two
   * branch domains with +. Any other condition kind, such as a range, throws
   * IllegalArgumentException.
   */
  def merge(r:UDPKeyDomain[T], c:ColumnCondition) : UDPKeyDomain[T] = {
    c match {
      case CondEqual(v) => {
        mergeCondEqual(v)
      }
      case CondAnd(l, u) => {
        merge(merge(r, l), u)
      }
      case CondOr(l, u) => {
        merge(r, l) + merge(r, u)
      }
      case CondIn(lst) => {
        mergeCondIn(lst)
      }
      case _ =>
        throw new IllegalArgumentException(s"Only equitable conditions are supported.")
    }
  }

  protected def mergeCondEqual(columnValue: ColumnValue): UDPKeyDomain[T]

  protected def mergeCondIn(columnValues:Seq[ColumnValue]) : UDPKeyDomain[T]
}

object UDPKeysIndex {

  implicit object StringUDPKeysIndex extends UDPKeysIndex[String] {
    override def isValidType(v: Any): Boolean = {
      v match {
        case a:String => true
        case _ => false
      }
    }

    override def toValidType(v: Any): ColumnValue = {
      StringColumnValue(v.toString)
    }

    override protected def mergeCondEqual(columnValue: ColumnValue): UDPKeyDomain[String] = {
      columnValue match {
        case v: StringColumnValue => {
          UDPKeyDomain(Set(v.value))
        }
        case v =>
          throw new IllegalArgumentException(s"Only string column value is supported.")
      }
    }
    override protected def mergeCondIn(columnValues:Seq[ColumnValue]) : UDPKeyDomain[String] = {
      UDPKeyDomain(
        columnValues.map {
          case v: StringColumnValue =>
            v.value
          case v =>
            throw new IllegalArgumentException(s"Only string column value is supported.")
        }
        .toSet
      )
    }
  }

  implicit object LongUDPKeysIndex extends UDPKeysIndex[Long] {
    /**
     * Int is accepted as well as Long, and toValidType widens it, so INT and LONG columns can
     * share this index.
     */
    override def isValidType(v: Any): Boolean = {
      v match {
        case a:Int => true
        case a:Long => true
        case _ => false
      }
    }

    override def toValidType(v: Any): ColumnValue = {
      v match {
        case i: Int =>
          LongColumnValue(i.toLong)
        case l: Long =>
          LongColumnValue(l)
        case _ =>
          throw new ClassCastException(s"$v cannot be Long")
      }
    }

    override protected def mergeCondEqual(columnValue: ColumnValue): UDPKeyDomain[Long] = {
      columnValue match {
        case v: LongColumnValue => {
          UDPKeyDomain(Set(v.value))
        }
        case v =>
          throw new IllegalArgumentException(s"Only long column value is supported.")
      }
    }
    override protected def mergeCondIn(columnValues:Seq[ColumnValue]) : UDPKeyDomain[Long] = {
      UDPKeyDomain(
        columnValues.map {
          case v: LongColumnValue =>
            v.value
          case v =>
            throw new IllegalArgumentException(s"Only long column value is supported.")
        }
          .toSet
      )
    }
  }

  /**
   * Filters that toColumnCondition cannot turn into a condition on this column give None and are
   * dropped. If none remain, the fold returns the empty starting domain, and bucketNumbers then
   * prunes nothing.
   */
  def findUDPKeys[T](columnName:String, filters:Array[Filter])(implicit index:UDPKeysIndex[T]) : UDPKeyDomain[T] = {
      filters
        .map(f => index.toColumnCondition(columnName, f))
        .collect { case Some(x) => x }
        .foldLeft(UDPKeyDomain[T](Set.empty))( (range, c) => index.merge(range, c) )
  }

  def bucketNumbers(table:TDTableName, udpKeys:UDPKeys, filters:Array[Filter]) : Seq[Int] = {

    val filterColumns = TDPredicatePushdown.extractFilterColumns(filters).toArray

    // INT columns use the Long index as well, because their values are widened to LongColumnValue.
    val domains : Array[(TDColumnType, Seq[_])] = udpKeys.partitionColumns.map { partitionColumn =>
      if (filterColumns.contains(partitionColumn.getName)) {
        partitionColumn.getType match {
          case TDColumnType.INT =>
            Some((TDColumnType.INT, findUDPKeys[Long](partitionColumn.getName, filters).values.toSeq))
          case TDColumnType.LONG =>
            Some((TDColumnType.LONG, findUDPKeys[Long](partitionColumn.getName, filters).values.toSeq))
          case TDColumnType.STRING =>
            Some((TDColumnType.STRING, findUDPKeys[String](partitionColumn.getName, filters).values.toSeq))
          case other =>
            throw new TDSparkException(TDSparkErrorCode.INVALID_PARTITIONING_COLUMN, s"Invalid partition column is specified: ${other}")
        }
      }
      else {
        None
      }
    }
      .collect { case Some(x) if x._2.nonEmpty => x }.toArray

    // Pruning needs a value set for every partition column, so if any of them has no filter or no
    // usable condition (an empty value set), no bucket numbers are returned.
    if (domains.size < udpKeys.partitionColumns.size) {
      Seq.empty
    }
    else {
      // domainSize is the product of the domain sizes. For example, 2 string values times 3 long
      // values gives 6 combinations, and so 6 bucket lookups.
      var domainSize = 1
      val columnTypes = domains.map { case (t, d) =>
          domainSize *= d.size
          t
      }

      val effectiveBlocks = crossBlocks(domains, domainSize)

      val (_, bucketFunctions) = TDPartitioner.newColumnWiseBucketFunction(udpKeys, columnTypes.toSeq)

      (0 until domainSize)
        .map { i =>
          // Index i picks the i-th entry of every block, so each call hashes one combination of
          // column values.
          bucketFunctions.getBucket(effectiveBlocks, i)
        }
    }
  }

  /**
   * iterSize is divided by each domain size in turn, so earlier columns repeat each value for
   * longer. For domains [a,b] and [1,2,3] with domainSize 6, the first block is a,a,a,b,b,b
   * (iterSize 3) and the second is 1,2,3,1,2,3 (iterSize 1), which pairs every value with every
   * other.
   */
  private def crossBlocks(domains: Array[(TDColumnType, Seq[_])], domainSize: Int): Array[BucketBlock] = {
    var iterSize = domainSize
    domains.map { case (t, d) =>
      iterSize /= d.size
      t match {
        case TDColumnType.INT =>
          crossBlock[Long](d, iterSize, domainSize)
        case TDColumnType.LONG =>
          crossBlock[Long](d, iterSize, domainSize)
        case TDColumnType.STRING =>
          crossBlock[String](d, iterSize, domainSize)
      }
    }
  }

  // Repeats each value iterSize times, cycling through the block until domainSize values are collected
  private def crossBlock[T: ClassTag](block: Seq[Any], iterSize: Int, domainSize: Int)(implicit builder: BucketBlockBuilder[T]): BucketBlock = {
    var ret: Seq[Any] = Nil
    // One pass adds block.size times iterSize values, and that count divides domainSize, so the
    // loop stops at exactly domainSize entries.
    while (ret.size < domainSize) {
      block.foreach { v =>
        for (i <- 0 until iterSize) {
          ret = ret :+ v
        }
      }
    }
    // The values came from findUDPKeys with the same type as T, so the cast matches the builder
    // chosen for the column type.
    builder.bucketBlock(ret.asInstanceOf[Seq[T]])
  }

}
