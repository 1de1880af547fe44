/*
 * Checks MockDataReader's JSON parsing from a Source and from the mockdata/mock.json resource, and
 * the Avro key and value records that MockRow builds.
 */
package com.dorrovia.edh.test_utils

import org.apache.avro.generic.GenericData
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.JsResultException

import scala.collection.JavaConverters._
import scala.io.Source

class MockDataTest {
  private val ada = MockRow(1, "Ada", "Byron", "ada@example.com", 12.5, "visa")
  /**
   * Holds the same values as ada under the upper-case JSON field names, so parsing it must give a
   * row equal to ada.
   */
  private val adaJson =
    """{"ID": 1, "FIRST_NAME": "Ada", "LAST_NAME": "Byron", "EMAIL": "ada@example.com", "AMOUNT": 12.5, "CARD": "visa"}"""

  @Test def readsRowsFromASourceAndFromAResource(): Unit = {
    assertEquals(List(ada), MockDataReader().readJson(Source.fromString(s"[$adaJson]")))
    val rows = MockDataReader().readJson("mockdata/mock.json")
    assertEquals(3, rows.length)
    assertEquals(ada, rows.head)
  }

  @Test def anElementWithAMissingOrMistypedFieldThrows(): Unit = {
    // The first element has only ID, and the second gives AMOUNT as a string; both must fail with
    // JsResultException.
    for (bad <- Seq("""[{"ID": 1}]""", "[" + adaJson.replace("12.5", "\"12.5\"") + "]"))
      assertThrows(classOf[JsResultException], () => MockDataReader().readJson(Source.fromString(bad)))
  }

  @Test def avroKeyAndValueHoldTheRowsValues(): Unit = {
    val key = ada.toAvroKey
    assertEquals("MockKey", key.getSchema.getName)
    assertEquals(1, key.get("ID"))
    val value = ada.toAvroValue
    assertEquals("MockValue", value.getSchema.getName)
    assertTrue(GenericData.get.validate(value.getSchema, value))
    // Reading the value in schema field order must give the row's values in constructor order, so
    // the schema's fields follow that order.
    assertEquals(List(1, "Ada", "Byron", "ada@example.com", 12.5, "visa"),
      value.getSchema.getFields.asScala.map(field => value.get(field.name)).toList)
  }
}
