package com.quavavio.spark.plazma

import com.quavavio.spark.TableAccess
import org.apache.spark.sql.sources._

/**
  * Time ranges of partition files: a file is read when its time index range overlaps [min, max).
  */
object TDTimeIndex {
  private val timeColumn = "time"

  /**
    * [min, max): min inclusive, max exclusive
    */
  case class TimeRange(min: Long, max: Long) {
    def isFullRange: Boolean  = min == Long.MinValue && max == Long.MaxValue
    def isValidRange: Boolean = min < max

    def intersect(other: TimeRange): TimeRange = TimeRange(math.max(min, other.min), math.min(max, other.max))
    def union(other: TimeRange): TimeRange     = TimeRange(math.min(min, other.min), math.max(max, other.max))
  }

  private val fullRange = TimeRange(Long.MinValue, Long.MaxValue)

  /**
    * The time range of the access window narrowed by the time filters Spark pushes down. The filters are a
    * conjunction; a filter on other columns, or of a kind that says nothing about time, does not narrow it.
    */
  def effectiveTimeRange(filters: Array[Filter], access: TableAccess): TimeRange = {
    filters.map(rangeOf).foldLeft(TimeRange(access.from, access.to))(_ intersect _)
  }

  private def next(v: Long): Long = if (v == Long.MaxValue) v else v + 1

  private def rangeOf(f: Filter): TimeRange = {
    f match {
      case EqualTo(`timeColumn`, LongValue(v))            => TimeRange(v, next(v))
      case GreaterThan(`timeColumn`, LongValue(v))        => if (v == Long.MaxValue) TimeRange(v, v) else TimeRange(v + 1, Long.MaxValue)
      case GreaterThanOrEqual(`timeColumn`, LongValue(v)) => TimeRange(v, Long.MaxValue)
      case LessThan(`timeColumn`, LongValue(v))           => TimeRange(Long.MinValue, v)
      case LessThanOrEqual(`timeColumn`, LongValue(v))    => TimeRange(Long.MinValue, next(v))
      case In(`timeColumn`, values) if values.forall(LongValue.unapply(_).isDefined) =>
        val vs = values.flatMap(LongValue.unapply)
        if (vs.isEmpty) TimeRange(Long.MaxValue, Long.MinValue) else TimeRange(vs.min, next(vs.max))
      case And(l, r) => rangeOf(l) intersect rangeOf(r)
      case Or(l, r)  => rangeOf(l) union rangeOf(r)
      case _         => fullRange
    }
  }

  private object LongValue {
    def unapply(v: Any): Option[Long] = {
      v match {
        case l: Long  => Some(l)
        case i: Int   => Some(i.toLong)
        case s: Short => Some(s.toLong)
        case b: Byte  => Some(b.toLong)
        case _        => None
      }
    }
  }
}
