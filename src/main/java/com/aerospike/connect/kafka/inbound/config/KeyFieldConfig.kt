package com.aerospike.connect.kafka.inbound.config

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** A namespace, set or ttl: a static value, or taken from the record (YAML `mode: static|dynamic`). */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "mode")
@JsonSubTypes(
    JsonSubTypes.Type(value = StaticKeyFieldConfig::class, name = "static"),
    JsonSubTypes.Type(value = DynamicKeyFieldConfig::class, name = "dynamic"),
)
/**
 * mode picks the subtype; a missing or unknown mode fails to deserialize instead of taking a
 * default.
 */
interface KeyFieldConfig {
    fun validate()
}
