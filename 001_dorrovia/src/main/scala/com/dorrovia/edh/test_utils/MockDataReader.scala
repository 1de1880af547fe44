/*
 * Parses a JSON array into MockRow test records, from an open Source or from a classpath resource
 * path; the JSON reader is derived from MockRow's fields on each call.
 */
package com.dorrovia.edh.test_utils

import scala.io.Source
import play.api.libs.json.{JsValue, Json, Reads}

class MockDataReader() {
  def readJson(source: Source): List[MockRow] = {
    val json: JsValue = Json.parse(source.mkString)
    implicit val mockReader: Reads[MockRow] = Json.reads[MockRow]
    json.as[List[MockRow]]
  }

  def readJson(path: String): List[MockRow] = {
    // The path is resolved by the class loader relative to the classpath root, not the filesystem.
    readJson(Source.fromInputStream(getClass.getClassLoader.getResourceAsStream(path)))
  }
}

object MockDataReader {
  def apply(): MockDataReader = new MockDataReader()
}
