/*
 * Stand-in for Databricks' spark-avro, which is served here for Scala 2.11 only: the avro(path)
 * call on a DataFrameWriter, handed on to Spark's own Avro data source.
 */
package com.databricks.spark

import org.apache.spark.sql.DataFrameWriter

package object avro {
  implicit class AvroDataFrameWriter[T](writer: DataFrameWriter[T]) {
    def avro(path: String): Unit = writer.format("avro").save(path)
  }
}
