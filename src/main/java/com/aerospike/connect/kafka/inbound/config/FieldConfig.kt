/*
 * Pairs a source, parsed by FieldSourceDeserializer, with an optional field-name.
 */
package com.aerospike.connect.kafka.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

data class FieldConfig(
    @JsonProperty(value = "source", required = true)
    @JsonDeserialize(using = FieldSourceDeserializer::class)
    val source: FieldSource,
    @JsonProperty("field-name")
    val fieldName: String? = null
) {
    /**
     * Throws when key-field or value-field lacks field-name, or when key or value carries one.
     * Each of the four enum values is checked.
     */
    fun validate() {
        if (source == FieldSource.KEY_FIELD || source == FieldSource.VALUE_FIELD) {
            if (fieldName == null) {
                throw Exception("missing required field field-name")
            }
        } else if (source == FieldSource.KEY || source == FieldSource.VALUE) {
            if (fieldName != null) {
                throw Exception("extra field field-name=$fieldName")
            }
        }
    }
}
