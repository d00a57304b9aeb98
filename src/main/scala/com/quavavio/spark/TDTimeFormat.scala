package com.quavavio.spark

import java.time.{LocalDate, LocalTime, ZoneId, ZoneOffset, ZonedDateTime}

import scala.util.Try

/**
  * Parses the time strings users give for table time windows: a date (2024-01-02) or a date-time
  * (2024-01-02 03:04, 2024-01-02T03:04:05.123), optionally followed by a zone or an offset (Z, UTC, +09:00, +0900,
  * Asia/Tokyo). Without a zone, the given zone is used.
  */
object TDTimeFormat {
  private val pattern =
    """^(\d{4}-\d{2}-\d{2})(?:[ T](\d{2}:\d{2}(?::\d{2}(?:\.\d{1,9})?)?))?\s*(\S*)$""".r
  private val compactOffset = """^([+-]\d{2})(\d{2})$""".r

  def parse(text: String, zone: ZoneId): Option[ZonedDateTime] = {
    text.trim match {
      case pattern(date, time, zoneText) =>
        for {
          d <- Try(LocalDate.parse(date)).toOption
          t <- Try(Option(time).map(LocalTime.parse).getOrElse(LocalTime.MIDNIGHT)).toOption
          z <- parseZone(zoneText, zone)
        } yield ZonedDateTime.of(d, t, z)
      case _ => None
    }
  }

  private def parseZone(zoneText: String, defaultZone: ZoneId): Option[ZoneId] = {
    zoneText match {
      case ""                         => Some(defaultZone)
      case "Z" | "UTC"                => Some(ZoneOffset.UTC)
      case compactOffset(hour, minute) => Try(ZoneOffset.of(s"${hour}:${minute}")).toOption
      case other                      => Try(ZoneId.of(other)).toOption
    }
  }
}
