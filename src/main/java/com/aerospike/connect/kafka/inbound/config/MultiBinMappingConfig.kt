package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Bins named in [map], plus, when set, every string-keyed field of the record's key or value
 * under its own name; an explicit mapping wins over a copied field.
 */
data class MultiBinMappingConfig(
    val map: Map<String, FieldConfig> = emptyMap(),
    @JsonProperty("all-key-fields")
    val allKeyFields: Boolean = false,
    @JsonProperty("all-value-fields")
    val allValueFields: Boolean = false
) : BinMappingConfig {
    override fun validate(writeOperationConfig: AerospikeWriteOperationConfig) {
        // An empty map is accepted only when a flag will copy all key or value fields.
        if (map.isEmpty() && !allKeyFields && !allValueFields) {
            throw Exception("no bins mapped, set map, all-key-fields or all-value-fields")
        }
        for ((binName, fieldConfig) in map) {
            try {
                fieldConfig.validate()
            } catch (e: Exception) {
                // Names the bin that fails and keeps the cause; a null message becomes empty text.
                throw Exception("invalid config for bin $binName - ${e.message ?: ""}", e)
            }
        }
    }
}
