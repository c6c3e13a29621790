package com.aerospike.connect.aerospike.config

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** How a topic's records change the database, chosen in YAML by `type: write|delete`. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = AerospikeWriteOperationConfig::class, name = "write"),
    JsonSubTypes.Type(value = AerospikeDeleteOperationConfig::class, name = "delete"),
)
/**
 * A YAML entry with a missing or unknown type fails to deserialize instead of taking a default.
 */
interface AerospikeOperationConfig {
    fun validate()
}
