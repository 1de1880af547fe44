package com.dorrovia.edh.utils

import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

object SparkUtils {
  /**
   * The master is taken from spark.master, as spark-submit or -Dspark.master sets it.
   */
  def getSparkContext(appName: String): SparkContext =
    SparkContext.getOrCreate(new SparkConf().setAppName(appName))

  /**
   * Spark's built-in Hive, with its local Derby metastore.
   */
  def getHQLContext(sc: SparkContext): HiveContext = new HiveContext(sc)
}
