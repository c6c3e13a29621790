package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Dynamic field mapping config.
 */
data class DynamicFieldMappingConfig(
  /**
   * Name of the field in the received message that specifies the field name.
   */
  @JsonProperty(value = "field-name", required = true)
  val fieldName: String,
) : FieldMappingConfig {

  /**
   * Validates the config.
   */
  override fun validate() {
    // Everything done in constructor is enough for this class.
  }
}
