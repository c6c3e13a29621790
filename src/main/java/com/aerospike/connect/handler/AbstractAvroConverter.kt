/*
 * Converts plain Kotlin values (booleans, numbers, strings, byte arrays, maps and lists) into
 * Avro-compatible values shaped by a given Schema. convert first checks the whole value tree
 * against the schema through schemaMatches. It then dispatches on the schema type, recursing into
 * record fields, map values and the chosen union branch. Map keys follow one of two policies
 * chosen by stringifyMapKeys: strict non-null String keys, or keys checked and rewritten through
 * RecordParser. Subclasses decide how arrays are represented through convertArray, which receives
 * a list already validated against its schema.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.outbound.parser.RecordParser
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder
import java.nio.ByteBuffer

/**
 * When true, map keys are checked and turned into Avro keys by RecordParser. When false, every key
 * must already be a non-null String.
 */
abstract class AbstractAvroConverter(private val stringifyMapKeys: Boolean) {

    /**
     * Called only from toArray, after the list has matched the array schema, so implementations
     * can assume every element fits schema.elementType.
     */
    abstract fun convertArray(list: List<Any?>, schema: Schema): Any

    /**
     * Throws when value does not fit schema. It returns null only when the schema, or the union
     * branch chosen for the value, is NULL.
     */
    fun convert(value: Any?, schema: Schema): Any? {
        if (!schemaMatches(value, schema)) {
            throw Exception("value:$value does not conform to schema:$schema")
        }
        return when (schema.type) {
            Schema.Type.NULL -> null
            // schemaMatches already limited numeric booleans to 0 or 1, so Int 1 or Long 1 gives
            // true and 0 gives false.
            Schema.Type.BOOLEAN -> when (value) {
                is Boolean -> value
                is Int -> value == 1
                else -> (value as Long) == 1L
            }
            Schema.Type.STRING -> value as String
            // INT and LONG schemas both accept Int or Long in schemaMatches, so a Long must be
            // range-checked here: 3000000000L exceeds Int.MAX_VALUE (2147483647) and throws.
            Schema.Type.INT -> when (value) {
                is Int -> value
                else -> {
                    value as Long
                    if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) {
                        throw Exception("long value $value out of integer range")
                    }
                    value.toInt()
                }
            }
            Schema.Type.LONG -> if (value is Int) {
                value.toLong()
            } else {
                value as Long
            }
            // A Double beyond plus or minus Float.MAX_VALUE, such as 1e40, throws here instead of
            // turning into an infinite Float.
            Schema.Type.FLOAT -> when (value) {
                is Float -> value
                else -> {
                    value as Double
                    if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE) {
                        throw Exception("double value $value out of float range")
                    }
                    value.toFloat()
                }
            }
            Schema.Type.DOUBLE -> when (value) {
                is Float -> value.toDouble()
                else -> value as Double
            }
            // A ByteArray is wrapped without copying, and a ByteBuffer is passed through as it is.
            Schema.Type.BYTES -> if (value is ByteArray) {
                ByteBuffer.wrap(value)
            } else {
                value
            }
            Schema.Type.RECORD -> mapToRecord(value as Map<Any, Any?>, schema)
            Schema.Type.MAP -> mapToMap(value as Map<Any, Any?>, schema)
            Schema.Type.ARRAY -> toArray(value as List<Any?>, schema)
            // The first matching branch wins: for a union of null and string with value "a", the
            // null branch fails and the string branch is used.
            Schema.Type.UNION -> {
                val subSchema = schema.types.first { schemaMatches(value, it) }
                convert(value, subSchema)
            }
            Schema.Type.ENUM -> GenericData.EnumSymbol(schema, value as String)
            Schema.Type.FIXED -> {
                throw Exception("unsupported schema type FIXED")
            }
        }
    }

    /**
     * Keys are validated and normalized before the match, so field lookup uses the Avro form of
     * each key. Each entry is converted with its own field's schema. Record fields absent from the
     * map are left to GenericRecordBuilder.
     */
    private fun mapToRecord(value: Map<Any, Any?>, schema: Schema): GenericRecord {
        assertValidMapKeys(value)
        val avroCompatibleMap = convertMapKeys(value)
        if (!schemaMatches(avroCompatibleMap, schema)) {
            throw Exception("map does not conform to the schema")
        }
        val builder = GenericRecordBuilder(schema)
        avroCompatibleMap.forEach { (mapKey, mapValue) ->
            val field = schema.getField(mapKey)
            builder[mapKey] = convert(mapValue, field.schema())
        }
        return builder.build()
    }

    /**
     * Builds a new insertion-ordered map under the normalized string keys. Every value is
     * converted through the schema's value type.
     */
    internal fun mapToMap(map: Map<Any, Any?>, schema: Schema): Map<String, Any?> {
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        if (!schemaMatches(avroCompatibleMap, schema)) {
            throw Exception("map does not conform to the schema")
        }
        val avroMap = linkedMapOf<String, Any?>()
        avroCompatibleMap.forEach { (mapKey, mapValue) -> avroMap[mapKey] = convert(mapValue, schema.valueType) }
        return avroMap
    }

    internal fun toArray(list: List<Any?>, schema: Schema): Any {
        if (!schemaMatches(list, schema)) {
            throw Exception("list does not conform to the schema")
        }
        return convertArray(list, schema)
    }

    /**
     * Checks the whole value tree without converting it. Numeric types are accepted across widths
     * here and narrowed later in convert, which also does the range checks.
     */
    private fun schemaMatches(value: Any?, schema: Schema): Boolean {
        return when (schema.type) {
            Schema.Type.NULL -> value == null
            Schema.Type.BOOLEAN -> {
                value is Boolean ||
                    value is Int && listOf(0, 1).contains(value) ||
                    value is Long && listOf(0L, 1L).contains(value)
            }
            Schema.Type.STRING -> value is String
            Schema.Type.INT, Schema.Type.LONG -> value is Int || value is Long
            Schema.Type.FLOAT, Schema.Type.DOUBLE -> value is Float || value is Double
            Schema.Type.ENUM -> schema.enumSymbols.contains(value)
            Schema.Type.BYTES -> value is ByteArray || value is ByteBuffer
            Schema.Type.RECORD -> {
                value is Map<*, *> && recordSchemaMatches(value as Map<Any, Any?>, schema)
            }
            Schema.Type.MAP -> {
                value is Map<*, *> && mapSchemaMatches(value as Map<Any, Any?>, schema)
            }
            Schema.Type.ARRAY -> value is List<*> && arraySchemaMatches(value as List<Any?>, schema)
            Schema.Type.UNION -> schema.types.any { schemaMatches(value, it) }
            Schema.Type.FIXED -> false
        }
    }

    /**
     * Only keys present in the map are checked, and each one must name a record field. Record
     * fields missing from the map do not make the match fail.
     */
    private fun recordSchemaMatches(value: Map<Any, Any?>, schema: Schema): Boolean {
        assertRecordSchema(schema)
        assertValidMapKeys(value)
        val avroCompatibleMap = convertMapKeys(value)
        avroCompatibleMap.forEach { (key, mapValue) ->
            val field = schema.getField(key)
            if (field == null || !schemaMatches(mapValue, field.schema())) {
                return false
            }
        }
        return true
    }

    private fun mapSchemaMatches(value: Map<Any, Any?>, schema: Schema): Boolean {
        assertMapSchema(schema)
        assertValidMapKeys(value)
        val avroCompatibleMap = convertMapKeys(value)
        avroCompatibleMap.forEach { (_, mapValue) ->
            if (!schemaMatches(mapValue, schema.valueType)) {
                return false
            }
        }
        return true
    }

    private fun arraySchemaMatches(value: List<Any?>, schema: Schema): Boolean {
        assertArraySchema(schema)
        value.forEach {
            if (!schemaMatches(it, schema.elementType)) {
                return false
            }
        }
        return true
    }

    private fun assertArraySchema(schema: Schema) {
        if (schema.type != Schema.Type.ARRAY) {
            throw Exception("schema not map type, but is ${schema.type}")
        }
    }

    /**
     * convertMapKeys depends on this check, because in the non-stringify case it casts the map to
     * Map<String, Any?> without inspecting the keys.
     */
    private fun assertValidMapKeys(value: Map<Any, Any?>) {
        return if (stringifyMapKeys) {
            RecordParser.assertValidKeyTypes(value)
        } else {
            assertStringKeys(value)
        }
    }

    /**
     * With mapKeys, if two original keys convert to the same string, the later entry replaces the
     * earlier one.
     */
    private fun convertMapKeys(value: Map<Any, Any?>): Map<String, Any?> {
        return if (stringifyMapKeys) {
            value.mapKeys { RecordParser.convertToValidAvroKey(it.key) }
        } else {
            value as Map<String, Any?>
        }
    }

    private fun assertStringKeys(value: Map<Any, Any?>) {
        value.keys.forEach { key ->
            if (key == null) {
                throw Exception("key in map is null")
            }
            if (key !is String) {
                throw Exception("key in map is not string type, but is ${key::class.java}")
            }
        }
    }

    private fun assertRecordSchema(schema: Schema) {
        if (schema.type != Schema.Type.RECORD) {
            throw Exception("schema not record type, but is ${schema.type}")
        }
    }

    private fun assertMapSchema(schema: Schema) {
        if (schema.type != Schema.Type.MAP) {
            throw Exception("schema not map type, but is ${schema.type}")
        }
    }
}
