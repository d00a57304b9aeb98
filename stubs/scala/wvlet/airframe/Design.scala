// Stands in for the airframe DI module (wvlet.airframe.Design), which no registry here serves.
// Written from this project's callers only: they pass a design along and key a service cache by it.
package wvlet.airframe

/**
  * A set of bindings. The callers here only pass the empty design, so it carries no bindings; as a case class
  * it is Serializable and compares by value, so it can be part of a cache key.
  */
final case class Design()
