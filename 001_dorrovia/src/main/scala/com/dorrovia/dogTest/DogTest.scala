/*
 * Tracks whether a named dog, default Fido, is sitting; sit and stand each only flip that one
 * flag.
 */
package com.dorrovia.dogTest

class DogTest(name: String = "Fido") {
  var sitting = false

  def bark() = "Woof"

  def getName = name

  def sit(): Unit = {
    if (!sitting) {
      sitting = true
    }
  }

  def stand(): Unit = {
    if (sitting) {
      sitting = false
    }
  }

  def isSitting() = sitting
}
