// Stands in for the airframe control module (wvlet.airframe.control.Control), which no registry here serves.
// Written from this project's callers only.
package wvlet.airframe.control

object Control {

  /**
    * Runs body with the resource and closes it afterwards, also when the body throws.
    */
  def withResource[R <: AutoCloseable, U](resource: R)(body: R => U): U = {
    var failure: Throwable = null
    try {
      body(resource)
    } catch {
      case e: Throwable =>
        failure = e
        throw e
    } finally {
      close(resource, failure)
    }
  }

  /**
    * Runs body with the pair of resources and closes them in reverse order, also when the body throws.
    */
  def withResources[R1 <: AutoCloseable, R2 <: AutoCloseable, U](resource1: R1, resource2: R2)(
      body: ((R1, R2)) => U
  ): U = {
    withResource(resource1) { r1 =>
      withResource(resource2) { r2 =>
        body((r1, r2))
      }
    }
  }

  private def close(resource: AutoCloseable, failure: Throwable): Unit = {
    if (resource != null) {
      if (failure == null) {
        resource.close()
      } else {
        try {
          resource.close()
        } catch {
          case e: Throwable => failure.addSuppressed(e)
        }
      }
    }
  }
}
