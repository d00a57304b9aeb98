/*
 * Error codes of the connector. Each exception message starts with its code, as
 * "[UNSUPPORTED_OPERATION] ...".
 */
package com.quavavio.spark

sealed trait TDSparkErrorCode

object TDSparkErrorCode {
  case object UNSUPPORTED_OPERATION       extends TDSparkErrorCode
  case object INVALID_PARTITIONING_COLUMN extends TDSparkErrorCode
}

class TDSparkException(val code: TDSparkErrorCode, message: String) extends Exception(s"[${code}] ${message}")
