package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Single bin with a static string value.
 */
data class StaticFieldMappingConfig(
  /**
   * The value to assign to the bin.
   */
  @JsonProperty(required = true)
  val value: String,
) : FieldMappingConfig {
  /**
   * Validation beyond the required value is not needed, since Jackson rejects a config that lacks
   * it.
   */
  override fun validate() {
    // Everything done in constructor is enough for this class.
  }
}
