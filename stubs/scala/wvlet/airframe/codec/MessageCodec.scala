// Stands in for the airframe codec module (wvlet.airframe.codec.MessageCodec, MessageCodecFactory,
// MessageCodecException), which no registry here serves. Written from this project's callers only.
package wvlet.airframe.codec

import org.msgpack.core.MessagePack
import wvlet.airframe.msgpack.impl.PackerImpl
import wvlet.airframe.msgpack.spi.Packer
import wvlet.airframe.surface.Surface

import scala.reflect.runtime.{universe => ru}

class MessageCodecException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

/**
  * Packs values of A as msgpack and builds A (a case class) from a key-value map.
  */
trait MessageCodec[A] {
  def pack(p: Packer, v: A): Unit

  def toMsgPack(v: A): Array[Byte] = {
    val packer = MessagePack.newDefaultBufferPacker()
    pack(new PackerImpl(packer), v)
    packer.toByteArray
  }

  def fromMap(m: Map[String, Any]): A
}

object MessageCodec {
  def of[A: ru.TypeTag]: MessageCodec[A] = MessageCodecFactory.defaultFactory.of[A]

  def ofSurface(surface: Surface): MessageCodec[_] = MessageCodecFactory.defaultFactory.of(surface)
}

/**
  * @param mapOutput
  *   pack a case class as a map of field names to values (otherwise as an array of values)
  */
class MessageCodecFactory private (mapOutput: Boolean) {
  def withMapOutput: MessageCodecFactory = new MessageCodecFactory(mapOutput = true)

  /**
   * A new codec is built on each call here; airframe's factory keeps built codecs in a cache keyed
   * by surface.
   */
  def of[A: ru.TypeTag]: MessageCodec[A] = of(Surface.of[A]).asInstanceOf[MessageCodec[A]]

  def of(surface: Surface): MessageCodec[_] = new SurfaceCodec(surface, mapOutput)
}

object MessageCodecFactory {
  val defaultFactory: MessageCodecFactory = new MessageCodecFactory(mapOutput = false)
}

private class SurfaceCodec(surface: Surface, mapOutput: Boolean) extends MessageCodec[Any] {

  override def pack(p: Packer, v: Any): Unit = packAny(p, v)

  private def packAny(p: Packer, v: Any): Unit = v match {
    case null | None        => p.packNil
    case Some(x)            => packAny(p, x)
    case x: String          => p.packString(x)
    case x: Boolean         => p.packBoolean(x)
    case x: Byte            => p.packInt(x)
    case x: Short           => p.packInt(x)
    case x: Int             => p.packInt(x)
    case x: Long            => p.packLong(x)
    case x: Float           => p.packFloat(x)
    case x: Double          => p.packDouble(x)
    case x: Char            => p.packString(x.toString)
    case x: Array[Byte]     => p.packBinaryHeader(x.length); p.writePayload(x)
    // Only the class name and message are packed here; airframe's own codec for Throwable also
    // carries the stack trace and cause.
    case e: Throwable =>
      p.packMapHeader(2)
      p.packString("class"); p.packString(e.getClass.getName)
      p.packString("message"); packAny(p, e.getMessage)
    case m: collection.Map[_, _] =>
      p.packMapHeader(m.size)
      m.foreach { case (k, x) => packAny(p, k); packAny(p, x) }
    case s: Iterable[_] =>
      p.packArrayHeader(s.size)
      s.foreach(packAny(p, _))
    case a: Array[_] =>
      p.packArrayHeader(a.length)
      a.foreach(packAny(p, _))
    case x: Product if mapOutput =>
      p.packMapHeader(x.productArity)
      x.productElementNames.zip(x.productIterator).foreach { case (k, e) => p.packString(k); packAny(p, e) }
    case x: Product =>
      p.packArrayHeader(x.productArity)
      x.productIterator.foreach(packAny(p, _))
    case x => p.packString(x.toString)
  }

  override def fromMap(m: Map[String, Any]): Any = build(surface, m)

  private def build(s: Surface, m: collection.Map[String, Any]): Any = {
    if (!s.isCaseClass) {
      throw new MessageCodecException(s"${s} is not a case class")
    }
    val args = s.params.map { p =>
      m.get(p.name) match {
        case Some(v) => convert(v, p.surface, p.name)
        case None =>
          p.getDefaultValue
            .orElse(if (p.surface.isOption) Some(None) else None)
            .getOrElse(throw new MessageCodecException(s"Missing parameter ${p.name} of ${s}"))
      }
    }
    s.newInstance(args)
  }

  private def convert(v: Any, s: Surface, name: String): Any = {
    def fail(cause: Throwable = null) =
      throw new MessageCodecException(s"Cannot read ${name}: ${s} from ${v}", cause)
    def number: BigDecimal =
      try {
        v match {
          case x: String           => BigDecimal(x.trim)
          case x: java.lang.Number => BigDecimal(x.toString)
          case _                   => fail()
        }
      } catch {
        case e: NumberFormatException => fail(e)
      }
    def exact[N](f: BigDecimal => N): N =
      try f(number)
      catch { case e: ArithmeticException => fail(e) }

    val t = s.tpe
    import ru.definitions._
    if (s.isOption) {
      v match {
        case null | None => None
        case Some(x)     => Some(convert(x, s.typeArgs.head, name))
        case x           => Some(convert(x, s.typeArgs.head, name))
      }
    } else if (v == null) {
      fail()
    } else if (t =:= ru.typeOf[String]) {
      v.toString
    } else if (t =:= BooleanTpe) {
      v match {
        case x: Boolean => x
        case x: String if x.trim.equalsIgnoreCase("true")  => true
        case x: String if x.trim.equalsIgnoreCase("false") => false
        case _ => fail()
      }
    } else if (t =:= IntTpe) {
      exact(_.toIntExact)
    } else if (t =:= LongTpe) {
      exact(_.toLongExact)
    } else if (t =:= ShortTpe) {
      exact(_.toShortExact)
    } else if (t =:= ByteTpe) {
      exact(_.toByteExact)
    } else if (t =:= DoubleTpe) {
      number.toDouble
    } else if (t =:= FloatTpe) {
      number.toFloat
    } else if (t <:< ru.typeOf[collection.Map[_, _]]) {
      val entries: Iterable[(Any, Any)] = v match {
        case x: collection.Map[_, _] => x
        case x: java.util.Map[_, _]  => scala.jdk.CollectionConverters.MapHasAsScala(x).asScala
        case _                       => fail()
      }
      val (ks, vs) = (s.typeArgs(0), s.typeArgs(1))
      entries.map { case (k, x) => convert(k, ks, name) -> convert(x, vs, name) }.toMap
    } else if (t <:< ru.typeOf[Iterable[_]]) {
      val elems: Iterable[Any] = v match {
        case x: Iterable[_]          => x
        case x: Array[_]             => x.toSeq
        case x: java.util.List[_]    => scala.jdk.CollectionConverters.ListHasAsScala(x).asScala
        case _                       => fail()
      }
      elems.map(convert(_, s.typeArgs.head, name)).toList
    } else if (s.isCaseClass && !s.rawType.isInstance(v)) {
      v match {
        case x: collection.Map[_, _] => build(s, x.map { case (k, e) => k.toString -> e })
        case x: java.util.Map[_, _] =>
          build(s, scala.jdk.CollectionConverters.MapHasAsScala(x).asScala.map { case (k, e) => k.toString -> e })
        case _ => fail()
      }
    } else if (s.rawType.isInstance(v)) {
      v
    } else {
      fail()
    }
  }
}
