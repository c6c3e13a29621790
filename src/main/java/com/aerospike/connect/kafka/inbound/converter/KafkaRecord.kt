/*
 * Turns a Kafka Connect sink record's key and value into plain objects: arrays become lists, maps
 * stay maps, and structs become maps keyed by field name, with nesting converted recursively.
 * checkAndConvert first validates both parts against their schemas and then converts each part.
 * Any failure in either step surfaces as ParsingException. Null list items, null map values and
 * null optional struct fields are dropped along the way.
 */
package com.aerospike.connect.kafka.inbound.converter

import org.apache.kafka.connect.data.ConnectSchema
import org.apache.kafka.connect.data.Schema
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.sink.SinkRecord

/**
 * Holds the converted key and value; each is null when the record's part was null.
 */
data class KafkaRecord(val key: Any?, val value: Any?) {

    companion object {
        /**
         * Validation must run first, because the casts in toObject assume the value already
         * matches its schema. A part with no schema is returned unchanged, and a cast failure here
         * is also wrapped.
         */
        fun checkAndConvert(record: SinkRecord): KafkaRecord {
            validate(record)
            try {
                // convert schema-typed key and value to plain objects
                val recordKey = if (record.key() == null) {
                    null
                } else if (record.keySchema() == null) {
                    record.key()
                } else {
                    toObject(record.key(), record.keySchema())
                }
                val recordValue = if (record.value() == null) {
                    null
                } else if (record.valueSchema() == null) {
                    record.value()
                } else {
                    toObject(record.value(), record.valueSchema())
                }
                return KafkaRecord(recordKey, recordValue)
            } catch (e: Exception) {
                throw ParsingException(e)
            }
        }

        /**
         * A part without a schema is not checked at all.
         */
        fun validate(record: SinkRecord) {
            // validate key and value against their schemas when a schema is set
            try {
                if (record.keySchema() != null) {
                    ConnectSchema.validateValue(record.keySchema(), record.key())
                }
                if (record.valueSchema() != null) {
                    ConnectSchema.validateValue(record.valueSchema(), record.value())
                }
            } catch (e: Exception) {
                throw ParsingException(e)
            }
        }

        /**
         * Only container types are rebuilt; any other type comes back as the same object. For
         * example, an INT32 value stays an Integer.
         */
        fun toObject(value: Any, schema: Schema): Any {
            return when (schema.type()) {
                Schema.Type.ARRAY -> toList(value as List<Any?>, schema.valueSchema())
                Schema.Type.MAP -> toMap(
                    value as Map<Any, Any?>, schema.keySchema(), schema.valueSchema())
                Schema.Type.STRUCT -> toMap(value as Struct)
                else -> value
            }
        }

        private fun toMap(struct: Struct): Map<Any, Any?> {
            return struct.schema().fields()
                .filterNot { field -> field.schema().isOptional && struct.get(field) == null }
                .associate { field ->
                val name = field.name()
                Pair(name, when (field.schema().type()) {
                    Schema.Type.INT8 -> struct.getInt8(name)
                    Schema.Type.INT16 -> struct.getInt16(name)
                    Schema.Type.INT32 -> struct.getInt32(name)
                    Schema.Type.INT64 -> struct.getInt64(name)
                    Schema.Type.FLOAT32 -> struct.getFloat32(name)
                    Schema.Type.FLOAT64 -> struct.getFloat64(name)
                    Schema.Type.BOOLEAN -> struct.getBoolean(name)
                    Schema.Type.STRING -> struct.getString(name)
                    Schema.Type.BYTES -> struct.getBytes(name)
                    Schema.Type.ARRAY -> toList(struct.getArray(field.name()),
                        field.schema().valueSchema())
                    Schema.Type.MAP -> toMap(struct.getMap<Any, Any>(field.name()),
                        field.schema().keySchema(), field.schema().valueSchema())
                    Schema.Type.STRUCT -> toMap(struct.getStruct(field.name()))
                })
            }
        }

        private fun toMap(map: Map<Any, Any?>, keySchema: Schema, valueSchema: Schema): Map<Any, Any?> {
            // Entries with null values go before conversion, so the !! below cannot fail. For
            // example, {"x" = 1, "y" = null} becomes {"x" = 1}. If two keys convert to equal
            // objects, mapKeys keeps the later entry.
            return map.filterValues { it != null }
                .mapKeys { toObject(it.key, keySchema) }
                .mapValues { toObject(it.value!!, valueSchema) }
        }

        private fun toList(list: List<Any?>, schema: Schema): List<Any?> {
            // Removing nulls can shorten the list. For example, [1, null, 2] becomes [1, 2]. The
            // element schema then decides whether each item is converted further.
            val nonNullList = list.filterNotNull()
            return when (schema.type()) {
                Schema.Type.ARRAY -> nonNullList.map { item -> toList(item as List<Any?>, schema.valueSchema()) }
                Schema.Type.MAP -> nonNullList.map { item ->
                    toMap(item as Map<Any, Any?>, schema.keySchema(), schema.valueSchema())
                }
                Schema.Type.STRUCT -> nonNullList.map { item -> toMap(item as Struct) }
                else -> nonNullList
            }
        }
    }
}
