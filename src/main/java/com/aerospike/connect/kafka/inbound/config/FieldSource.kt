/*
 * Values the source setting accepts in field and key configs.
 */
package com.aerospike.connect.kafka.inbound.config

enum class FieldSource {
    KEY,
    KEY_FIELD,
    VALUE,
    VALUE_FIELD,
}
