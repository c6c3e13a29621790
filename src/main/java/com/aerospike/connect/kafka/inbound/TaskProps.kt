/*
 * Packs the inbound config YAML and the working directory into a string map under fixed keys and
 * reads them back. Each getter returns null when its key is absent.
 */
package com.aerospike.connect.kafka.inbound

class TaskProps {

  companion object {
    private const val CONFIG_TEXT_KEY = "inbound_config"
    private const val WORKING_DIRECTORY_KEY = "working_directory"

    fun newProps(configYaml: String, workingDirectory: String) = mapOf(
      CONFIG_TEXT_KEY to configYaml,
      WORKING_DIRECTORY_KEY to workingDirectory
    )

    fun getConfigYaml(props: Map<String, String>) = props[CONFIG_TEXT_KEY]
    fun getWorkingDirectory(props: Map<String, String>) = props[WORKING_DIRECTORY_KEY]
  }
}
