package com.aerospike.connect.kafka.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * value is required, and the same string applies to every record.
 */
data class StaticKeyFieldConfig(
    @JsonProperty(value = "value", required = true)
    val value: String,
) : KeyFieldConfig {
    override fun validate() {
        // Everything done in constructor is enough for this class.
    }
}
