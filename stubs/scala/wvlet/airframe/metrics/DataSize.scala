// Stands in for the airframe metrics module (wvlet.airframe.metrics.DataSize), which no registry here serves.
// Written from this project's callers only.
package wvlet.airframe.metrics

import java.util.Locale

/**
  * A byte count whose toString uses the largest unit that keeps the value at 1 or more: 512B, 1.5MB.
  */
case class DataSize(bytes: Long) {
  override def toString: String = {
    val units = Seq("B", "KB", "MB", "GB", "TB", "PB")
    var value = bytes.toDouble
    var unit  = 0
    while (math.abs(value) >= 1024 && unit < units.size - 1) {
      value /= 1024
      unit += 1
    }
    val text = String.format(Locale.ROOT, "%.2f", Double.box(value)).replaceAll("\\.?0+$", "")
    s"${text}${units(unit)}"
  }
}

object DataSize {
  def succinct(bytes: Long): DataSize = DataSize(bytes)
}
