package com.quavavio.spark.plazma

import com.quavavio.partition.bucket.BucketBlock

/**
  * A condition on one column, converted from the filters Spark pushes down (TDPredicatePushdown)
  */
sealed trait ColumnCondition
case class CondEqual(value: ColumnValue)                            extends ColumnCondition
case class CondGreaterThan(value: ColumnValue)                      extends ColumnCondition
case class CondGreaterThanOrEqual(value: ColumnValue)               extends ColumnCondition
case class CondLessThan(value: ColumnValue)                         extends ColumnCondition
case class CondLessThanOrEqual(value: ColumnValue)                  extends ColumnCondition
case class CondAnd(left: ColumnCondition, right: ColumnCondition)   extends ColumnCondition
case class CondOr(left: ColumnCondition, right: ColumnCondition)    extends ColumnCondition
case class CondIn(values: Seq[ColumnValue])                         extends ColumnCondition

sealed trait ColumnValue
case class StringColumnValue(value: String) extends ColumnValue
case class LongColumnValue(value: Long)     extends ColumnValue

/**
  * The values a UDP key column can take under the filters
  */
case class UDPKeyDomain[T](values: Set[T]) {
  def +(other: UDPKeyDomain[T]): UDPKeyDomain[T] = UDPKeyDomain(values ++ other.values)
}

/**
  * Builds the BucketBlock of key values of one column, to compute their buckets
  */
trait BucketBlockBuilder[T] {
  def bucketBlock(values: Seq[T]): BucketBlock
}

object BucketBlockBuilder {
  implicit object LongBucketBlockBuilder extends BucketBlockBuilder[Long] {
    override def bucketBlock(values: Seq[Long]): BucketBlock = BucketBlock.ofLongs(values.toArray)
  }
  implicit object StringBucketBlockBuilder extends BucketBlockBuilder[String] {
    override def bucketBlock(values: Seq[String]): BucketBlock = BucketBlock.ofStrings(values.toArray)
  }
}
