/*
 * Starts the job with the configuration file path in the first argument.
 */
package com.dorrovia.edh

/**
  * Main entry point for spark job submission
  */
object JobRunner {
  def main(args: Array[String]) {
    val consumer = new EtlFactoryConsumer(args(0))
    consumer.run()
  }
}
