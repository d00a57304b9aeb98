/*
 * Turns Spark data source filters into ColumnCondition values for one column, and lists the
 * columns that filters refer to. extractFilterColumns walks comparisons, In, And and Or to collect
 * column names. The trait's toColumnCondition does the per-column conversion. Implementers supply
 * isValidType and toValidType, which decide which literal values can be pushed down and how they
 * become a ColumnValue.
 */
package com.quavavio.spark.plazma

import org.apache.spark.sql.sources._

object TDPredicatePushdown {

  def extractFilterColumns(filters: Array[Filter]): Set[String] = {
    // Example: filters EqualTo("a",1) and Or(LessThan("b",2), IsNull("c")) give Set("a","b"),
    // since IsNull adds nothing.
    filters.foldLeft(Set.empty[String]) { (oldSet, f) => oldSet ++ extractFilterColumn(f) }
  }

  private def extractFilterColumn(f: Filter): Set[String] = f match {
    case EqualTo(c, v)            => Set(c)
    case GreaterThan(c, v)        => Set(c)
    case GreaterThanOrEqual(c, v) => Set(c)
    case LessThan(c, v)           => Set(c)
    case LessThanOrEqual(c, v)    => Set(c)
    case In(c, vs)                => Set(c)
    case And(left, right)         => extractFilterColumn(left) ++ extractFilterColumn(right)
    case Or(left, right)          => extractFilterColumn(left) ++ extractFilterColumn(right)
    // Not, IsNull, string-match filters and others add no columns, even when they wrap supported
    // ones.
    case other                    => Set.empty
  }
}

trait TDPredicatePushdown {
  protected def isValidType(v: Any): Boolean
  protected def toValidType(v: Any): ColumnValue

  def toColumnCondition(column: String, f: Filter): Option[ColumnCondition] = {
    f match {
      case EqualTo(`column`, v) if isValidType(v) =>
        Some(CondEqual(toValidType(v)))
      case GreaterThan(`column`, v) if isValidType(v) =>
        Some(CondGreaterThan(toValidType(v)))
      case GreaterThanOrEqual(`column`, v) if isValidType(v) =>
        Some(CondGreaterThanOrEqual(toValidType(v)))
      case LessThan(`column`, v) if isValidType(v) =>
        Some(CondLessThan(toValidType(v)))
      case LessThanOrEqual(`column`, v) if isValidType(v) =>
        Some(CondLessThanOrEqual(toValidType(v)))
      // Keeping only the convertible side of an And is allowed because dropping a conjunct can
      // only widen the condition. Example: And(EqualTo(column,1), EqualTo("other",2)) yields
      // CondEqual(1).
      case And(left, right) =>
        (toColumnCondition(column, left), toColumnCondition(column, right)) match {
          case (Some(a), Some(b)) => Some(CondAnd(a, b))
          case (Some(a), None)    => Some(a)
          case (None, Some(b))    => Some(b)
          case _                  => None
        }
      case Or(left, right) =>
        // Dropping a side of an Or would narrow it, so an Or converts only when both sides do.
        (toColumnCondition(column, left), toColumnCondition(column, right)) match {
          case (Some(a), Some(b)) => Some(CondOr(a, b))
          case _                  => None
        }
      // An In whose values all pass isValidType converts. An empty In passes forall and gives
      // CondIn of an empty sequence.
      case In(`column`, vs) if vs.forall(isValidType(_)) =>
        Some(CondIn(vs.toSeq.map(toValidType)))
      case _ => None
    }
  }
}
