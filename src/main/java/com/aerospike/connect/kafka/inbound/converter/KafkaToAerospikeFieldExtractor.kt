/*
 * Builds an AerospikeRecord from a Kafka record: the Aerospike key from namespace, set and user
 * key, the bins from KafkaRecordFieldExtractor, and an optional TTL. Namespace, set and TTL each
 * come from a config that is either a fixed value or a field read from the record, resolved by
 * extractKeyField; the user key is always read from a record field. Each part checks the type of
 * what it finds and rejects anything else. extract turns any failure into a
 * ConvertToAerospikeException.
 */
package com.aerospike.connect.kafka.inbound.converter

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.connect.aerospike.AerospikeRecord
import com.aerospike.connect.aerospike.parser.TtlParser
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.kafka.inbound.config.DynamicKeyFieldConfig
import com.aerospike.connect.kafka.inbound.config.KafkaRecordMappingConfig
import com.aerospike.connect.kafka.inbound.config.KeyFieldConfig
import com.aerospike.connect.kafka.inbound.config.StaticKeyFieldConfig

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class KafkaToAerospikeFieldExtractor @Inject constructor(
    private val kafkaRecordFieldExtractor: KafkaRecordFieldExtractor,
    private val ttlParser: TtlParser
) {
    fun extract(
        mapping: KafkaRecordMappingConfig,
        record: KafkaRecord
    ): AerospikeRecord {
        try {
            // Key, bins and TTL are built in this order, so the first step that fails decides
            // which error is raised.
            val key = extractKey(mapping = mapping, record = record)
            val bins = kafkaRecordFieldExtractor.extractFields(mapping = mapping, record = record)
                .map { Bin(it.key, it.value) }
            val ttl = extractTtl(mapping = mapping, record = record)

            return AerospikeRecord(key = key, bins = bins, ttl = ttl)
        } catch (e: Exception) {
            // Exceptions already of the converter type pass through unchanged; anything else is
            // wrapped, including the plain Exception raised for a missing user key.
            throw if (e is ConvertToAerospikeException) e else ConvertToAerospikeException(e)
        }
    }

    private fun extractKey(mapping: KafkaRecordMappingConfig, record: KafkaRecord): Key {
        val namespace = extractNamespace(mapping = mapping, record = record)
        val set = extractSet(mapping = mapping, record = record)
        val userKey = extractUserKey(mapping = mapping, record = record)
        return Key(namespace, set, userKey)
    }

    private fun extractUserKey(mapping: KafkaRecordMappingConfig, record: KafkaRecord): Value {
        val keyFieldConfig = mapping.keyField

        kafkaRecordFieldExtractor.extractField(
            record = record,
            source = keyFieldConfig.source,
            fieldName = keyFieldConfig.fieldName
        )
            ?.let {
                // Byte and Short are widened to Int; any type not listed, such as Double or a map,
                // is rejected.
                return when (it) {
                    is String -> Value.get(it)
                    is Byte -> Value.get(it.toInt())
                    is Short -> Value.get(it.toInt())
                    is Int -> Value.get(it)
                    is Long -> Value.get(it)
                    is ByteArray -> Value.get(it)
                    else -> throw ConvertToAerospikeException("key should be of type int, long, string or bytes " +
                            "but is of type ${it.javaClass}")
                }
            }
            ?: throw Exception("user key missing from record")
    }


    private fun extractNamespace(mapping: KafkaRecordMappingConfig, record: KafkaRecord): String {
        val namespaceConfig = mapping.namespace

        extractKeyField(record = record, config = namespaceConfig)
            ?.let {
                // A namespace is required: a null result fails, and so does a non-String one, even
                // when it comes from a static config.
                if (it !is String)
                    throw ConvertToAerospikeException("namespace should be of type String, but is ${it.javaClass}")

                return it
            }
            ?: throw ConvertToAerospikeException("namespace missing from record")
    }

    private fun extractSet(mapping: KafkaRecordMappingConfig, record: KafkaRecord): String? {
        // The set is optional at two levels: no config gives null, and a config that resolves to
        // null also gives null instead of an error.
        if (mapping.set == null) return null

        extractKeyField(record = record, config = mapping.set)
            ?.let {
                if (it !is String)
                    throw ConvertToAerospikeException("set should be of type String, but is ${it.javaClass}")

                return it
            }

        return null
    }

    private fun extractKeyField(record: KafkaRecord, config: KeyFieldConfig): Any? {
        return when (config) {
            is DynamicKeyFieldConfig -> kafkaRecordFieldExtractor.extractField(
                record = record,
                source = config.source,
                fieldName = config.fieldName
            )
            is StaticKeyFieldConfig -> config.value
            else -> throw ConvertToAerospikeException("unknown key field config type - ${config::class.java}")
        }
    }

    private fun extractTtl(mapping: KafkaRecordMappingConfig, record: KafkaRecord): Int? {
        // The TTL is optional only when it is not configured; once configured, a null result is an
        // error.
        if (mapping.ttl == null) return null

        extractKeyField(record = record, config = mapping.ttl)
            ?.let {
                return when (it) {
                    is String -> try {
                        // Errors from the parser are rethrown with the raw string in the message;
                        // other exceptions from it fall through to the wrapper in extract.
                        ttlParser.parse(it)
                    } catch (e: ConvertToAerospikeException) {
                        throw ConvertToAerospikeException("failed to parse ttl - $it", e)
                    }
                    is Byte -> it.toInt()
                    is Short -> it.toInt()
                    is Int -> it
                    is Long -> {
                        // Example: 3000000000 exceeds 2147483647 and is rejected, while 86400
                        // converts to the Int 86400.
                        if (it > Integer.MAX_VALUE)
                            throw ConvertToAerospikeException("ttl $it exceeds max int value ${Integer.MAX_VALUE}")
                        it.toInt()
                    }
                    else -> throw ConvertToAerospikeException("ttl should be of type String, Byte, Short, Int or Long " +
                            "but is ${it.javaClass}")
                }
            }
            ?: throw ConvertToAerospikeException("ttl missing from record")
    }

}
