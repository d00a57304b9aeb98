package com.quavavio.spark

import java.time.{Instant, ZoneId}

/**
  * The part of a table to read: rows with time in [from, to), from partition listings made with expirationSec.
  * The defaults leave the time range unbounded.
  */
case class TableAccess(
    from: Long = Long.MinValue,
    to: Long = Long.MaxValue,
    expirationSec: Long = Long.MaxValue
) {
  def withinTimeRange(from: Long, until: Long): TableAccess = copy(from = from, to = until)

  def withExpirationSec(expirationSec: Long): TableAccess = copy(expirationSec = expirationSec)

  /**
    * A window string is `start/end` or a single offset such as `-1d` (that long ago until now). Each side is a time
    * TDTimeFormat accepts, `now`, or an offset (s, m, h or d): an offset at the start counts back from the end, one
    * at the end counts from the start, and a lone offset or two offsets count from now.
    */
  def within(timeWindow: String, zone: ZoneId): TableAccess = {
    val now = Instant.now().getEpochSecond
    val (start, end) = timeWindow.split("/", -1).map(_.trim) match {
      case Array(single) =>
        (TableAccess.offset(single, timeWindow).map(now + _).getOrElse(TableAccess.invalid(timeWindow)), now)
      case Array(startStr, endStr) =>
        val startOffset = TableAccess.offset(startStr, timeWindow)
        val endOffset   = TableAccess.offset(endStr, timeWindow)
        (startOffset, endOffset) match {
          case (Some(s), Some(e)) => (now + s, now + e)
          case (Some(s), None) =>
            val e = TableAccess.time(endStr, zone, now, timeWindow)
            (e + s, e)
          case (None, Some(e)) =>
            val s = TableAccess.time(startStr, zone, now, timeWindow)
            (s, s + e)
          case (None, None) =>
            (TableAccess.time(startStr, zone, now, timeWindow), TableAccess.time(endStr, zone, now, timeWindow))
        }
      case _ => TableAccess.invalid(timeWindow)
    }
    withinTimeRange(start, end)
  }
}

object TableAccess {
  private val offsetPattern = """^([+-])(\d+)([smhd])$""".r

  private def invalid(timeWindow: String): Nothing =
    throw new IllegalArgumentException(s"Invalid time window: ${timeWindow}")

  private def offset(s: String, timeWindow: String): Option[Long] = {
    s match {
      case offsetPattern(sign, n, unit) =>
        val seconds = unit match {
          case "s" => 1L
          case "m" => 60L
          case "h" => 3600L
          case "d" => 86400L
        }
        val v = scala.util.Try(Math.multiplyExact(n.toLong, seconds)).getOrElse(invalid(timeWindow))
        Some(if (sign == "-") -v else v)
      case _ => None
    }
  }

  private def time(s: String, zone: ZoneId, now: Long, timeWindow: String): Long = {
    if (s == "now") {
      now
    } else {
      TDTimeFormat.parse(s, zone).map(_.toEpochSecond).getOrElse(invalid(timeWindow))
    }
  }
}
