/*
 * Jackson chooses the implementation from the type property. validate receives the topic's write
 * settings so that a mapping can check itself against them.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** How a record's fields become bins (YAML `type: single-bin|multi-bins`). */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = SingleBinMappingConfig::class, name = "single-bin"),
    JsonSubTypes.Type(value = MultiBinMappingConfig::class, name = "multi-bins"),
)
interface BinMappingConfig {
    fun validate(writeOperationConfig: AerospikeWriteOperationConfig)
}
