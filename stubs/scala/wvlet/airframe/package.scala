// Stands in for the airframe DI module (wvlet.airframe.newDesign), which no registry here serves.
// Written from this project's callers only.
package wvlet

package object airframe {

  /**
    * A new empty design.
    */
  def newDesign: airframe.Design = airframe.Design()
}
