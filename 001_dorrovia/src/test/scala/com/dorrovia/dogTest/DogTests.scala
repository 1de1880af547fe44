/*
 * Checks that DogTest defaults its name to Fido, keeps a given name, barks Woof, and that repeated
 * sit or stand calls leave a single state.
 */
package com.dorrovia.dogTest

import org.junit.Assert._
import org.junit.Test

class DogTests {
  @Test def namesBarksAndSitsOrStandsOnceWhenCalledTwice(): Unit = {
    assertEquals("Fido", new DogTest().getName)
    val dog = new DogTest("Rex")
    assertEquals("Rex", dog.getName)
    assertEquals("Woof", dog.bark())
    dog.sit()
    dog.sit()
    assertTrue(dog.isSitting())
    dog.stand()
    dog.stand()
    assertFalse(dog.isSitting())
  }
}
