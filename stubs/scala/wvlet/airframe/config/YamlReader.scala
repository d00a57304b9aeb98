// Stands in for the airframe config module (wvlet.airframe.config.YamlReader), which no registry here serves.
// Written from this project's callers only.
package wvlet.airframe.config

import wvlet.airframe.codec.MessageCodec
import wvlet.airframe.surface.Surface

import scala.reflect.runtime.{universe => ru}

object YamlReader {

  /**
    * Builds a case class from the key-value map of a loaded YAML section; absent keys take their defaults.
    */
  def bind[A: ru.TypeTag](map: Map[String, Any]): A =
    MessageCodec.ofSurface(Surface.of[A]).fromMap(map).asInstanceOf[A]
}
