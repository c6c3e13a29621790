/*
 * Turns a Kafka record's key and value into a map of bin names to values, following the bins part
 * of a mapping config. extractFields picks the single-bin or multi-bin path. Both paths resolve
 * fields through extractField, which reads either the whole key or value, or one entry of it when
 * it is a map. A mapping with no bins config yields an empty map.
 */
package com.aerospike.connect.kafka.inbound.converter

import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.kafka.inbound.config.BinMappingConfig
import com.aerospike.connect.kafka.inbound.config.FieldConfig
import com.aerospike.connect.kafka.inbound.config.FieldSource
import com.aerospike.connect.kafka.inbound.config.FieldSource.KEY
import com.aerospike.connect.kafka.inbound.config.FieldSource.KEY_FIELD
import com.aerospike.connect.kafka.inbound.config.FieldSource.VALUE
import com.aerospike.connect.kafka.inbound.config.FieldSource.VALUE_FIELD
import com.aerospike.connect.kafka.inbound.config.KafkaRecordMappingConfig
import com.aerospike.connect.kafka.inbound.config.MultiBinMappingConfig
import com.aerospike.connect.kafka.inbound.config.SingleBinMappingConfig

import javax.inject.Singleton

@Singleton
class KafkaRecordFieldExtractor {
    internal fun extractFields(mapping: KafkaRecordMappingConfig, record: KafkaRecord): Map<String, Any?> {
        val binsConfig: BinMappingConfig = mapping.bins ?: return mapOf()

        return when (binsConfig) {
            is SingleBinMappingConfig -> {
                val value = extractField(
                    record = record,
                    source = binsConfig.source,
                    fieldName = binsConfig.fieldName
                )
                // A null field produces no bin at all rather than a null bin; otherwise the single
                // value goes under an empty bin name.
                if (value == null) mapOf() else mapOf("" to value)
            }
            is MultiBinMappingConfig -> extractMultiBins(record = record, binConfig = binsConfig)
            else -> throw ConvertToAerospikeException("unknown bin config type - ${binsConfig::class.java}")
        }
    }

    private fun extractMultiBins(
        record: KafkaRecord,
        binConfig: MultiBinMappingConfig
    ): Map<String, Any?> {
        val resultMap: MutableMap<String, Any?> = mutableMapOf()
        val map = binConfig.map

        // Copy every string-keyed field that isn't already mapped explicitly to a bin.
        val key = record.key
        if (binConfig.allKeyFields && key is Map<*, *>) {
            // Copied fields skip keys that are not strings, and any field an explicit mapping
            // already reads, found by comparing for equality with the map's values; entries whose
            // value is null are still copied.
            key.filter { it.key is String }
                .filter { !map.containsValue(FieldConfig(source = KEY_FIELD, fieldName = it.key as String)) }
                .forEach { resultMap[it.key as String] = it.value }
        }

        val value = record.value
        // Value fields are written after key fields, so a name present in both ends up with the
        // value's entry.
        if (binConfig.allValueFields && value is Map<*, *>) {
            value.filter { it.key is String }
                .filter { !map.containsValue(FieldConfig(source = VALUE_FIELD, fieldName = it.key as String)) }
                .forEach { resultMap[it.key as String] = it.value }
        }

        // Explicit mappings run last and overwrite any copied bin of the same name, while one that
        // resolves to null adds nothing. Example: key {id:1, a:2}, value {a:3, b:4}, map {x: value
        // field b}, both copy flags on: id=1, then a=3, then x=4, and b is not copied.
        map.forEach { (binName, fieldConfig) ->
            extractField(record = record, source = fieldConfig.source, fieldName = fieldConfig.fieldName)?.let {
                resultMap[binName] = it
            }
        }

        return resultMap
    }

    internal fun extractField(record: KafkaRecord, source: FieldSource, fieldName: String?): Any? {
        return when (source) {
            KEY -> record.key
            // Yields null when the key is not a map or has no entry for fieldName.
            KEY_FIELD -> (record.key as? Map<*, *>)?.get(fieldName)
            VALUE -> record.value
            VALUE_FIELD -> (record.value as? Map<*, *>)?.get(fieldName)
        }
    }
}
