// Stands in for the airframe surface module (wvlet.airframe.surface.Surface / SurfaceFactory), which no registry
// here serves. Written from this project's callers only, on Scala runtime reflection.
package wvlet.airframe.surface

import java.lang.reflect.InvocationTargetException
import scala.reflect.runtime.{universe => ru}
import scala.util.Try

/**
  * A description of a type: its name, raw class, type arguments and, for a case class, its constructor parameters.
  * Surfaces compare by type, so they can be map keys.
  */
class Surface private[surface] (private[airframe] val tpe: ru.Type, outer: Option[Any]) {
  private def symbol: ru.Symbol = tpe.typeSymbol

  def name: String            = symbol.name.decodedName.toString
  def fullName: String        = tpe.toString
  def rawType: Class[_]       = Surface.mirror.runtimeClass(tpe.erasure)
  def typeArgs: Seq[Surface]  = tpe.typeArgs.map(new Surface(_, None))
  def isCaseClass: Boolean    = symbol.isClass && symbol.asClass.isCaseClass
  def isOption: Boolean       = tpe <:< ru.typeOf[Option[Any]]

  /**
    * The first parameter list of a case class's primary constructor; empty for other types.
    */
  lazy val params: Seq[Parameter] = {
    if (!isCaseClass) {
      Seq.empty
    } else {
      val cls = symbol.asClass
      cls.primaryConstructor.asMethod.paramLists.headOption.getOrElse(Nil).zipWithIndex.map { case (p, i) =>
        val paramType = p.typeSignature.substituteTypes(cls.typeParams, tpe.typeArgs)
        Parameter(i, p.name.decodedName.toString, new Surface(paramType.dealias, None), p.asTerm.isParamWithDefault, this)
      }
    }
  }

  private[surface] lazy val companion: Option[Any] =
    Try(Surface.mirror.reflectModule(symbol.companion.asModule).instance).toOption

  /**
    * Builds an instance of this case class from its parameter values in order. An error the constructor throws
    * (e.g. a failing require) is thrown as is.
    */
  def newInstance(args: Seq[Any]): Any = {
    val ctors = rawType.getConstructors
    // An inner class takes its outer instance first
    val allArgs = if (ctors.exists(_.getParameterCount == args.size)) args else outer.toSeq ++ args
    val ctor = ctors.find(_.getParameterCount == allArgs.size).getOrElse {
      throw new IllegalArgumentException(s"No constructor of ${fullName} takes ${args.size} arguments")
    }
    try {
      ctor.newInstance(allArgs.map(_.asInstanceOf[AnyRef]): _*)
    } catch {
      case e: InvocationTargetException => throw e.getCause
    }
  }

  override def equals(other: Any): Boolean = other match {
    case s: Surface => tpe =:= s.tpe
    case _          => false
  }
  override def hashCode: Int    = tpe.dealias.toString.hashCode
  override def toString: String = fullName
}

case class Parameter(index: Int, name: String, surface: Surface, hasDefaultValue: Boolean, private val owner: Surface) {

  /**
    * The default value, evaluated on each call.
    */
  def getDefaultValue: Option[Any] = {
    if (!hasDefaultValue) {
      None
    } else {
      owner.companion.flatMap { c =>
        Try(c.getClass.getMethod(s"$$lessinit$$greater$$default$$${index + 1}").invoke(c)).toOption
      }
    }
  }
}

object Surface {
  private[surface] lazy val mirror: ru.Mirror = ru.runtimeMirror(getClass.getClassLoader)

  def of[A: ru.TypeTag]: Surface = new Surface(ru.typeOf[A].dealias, None)
}

object SurfaceFactory {

  /**
    * The surface of A, which may be a class local to the given context object.
    */
  def localSurfaceOf[A: ru.TypeTag](context: Any): Surface = new Surface(ru.typeOf[A].dealias, Some(context))
}
