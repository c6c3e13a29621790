/*
 * Describes how a Kafka record maps to an Aerospike key, namespace, bins, set and TTL, and
 * validates that mapping against the chosen operation. Bins are required for writes and rejected
 * for deletes. Each key component is then validated, and any failure is rewrapped with the name of
 * the component that failed.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeDeleteOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.aerospike.parser.TtlParser
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Defines how to map fields from a Kafka record to a record on Aerospike.
 */
data class KafkaRecordMappingConfig (
    val bins: BinMappingConfig? = null,

    // config for key field mapping.
    @param:JsonProperty("key-field", required = true)
    val keyField: FieldConfig,

    // config for namespace mapping
    @param:JsonProperty(required = true)
    val namespace: KeyFieldConfig,

    // config for set mapping.
    val set: KeyFieldConfig? = null,

    // config for ttl mapping
    val ttl: KeyFieldConfig? = null
) {

    /**
     * Operation kinds other than write and delete skip the bins checks and go straight to the key,
     * namespace, set and ttl checks.
     */
    fun validate(operationConfig: AerospikeOperationConfig) {
        if (operationConfig is AerospikeWriteOperationConfig) {
            if (bins == null) {
                throw Exception("bin configuration missing")
            }
            bins.validate(operationConfig)
        } else if (operationConfig is AerospikeDeleteOperationConfig) {
            if (bins != null) {
                throw Exception("extra config - bins configured with delete operation")
            }
        }

        try {
            keyField.validate()
        } catch (e: Exception) {
            throw Exception("invalid config for key field - ${e.message ?: ""}", e)
        }

        try {
            namespace.validate()
        } catch (e: Exception) {
            throw Exception("invalid config for namespace - ${e.message ?: ""}", e)
        }

        // Set and ttl are optional, so a null value skips their checks instead of failing.
        try {
            set?.validate()
        } catch (e: Exception) {
            throw Exception("invalid config for set - ${e.message ?: ""}", e)
        }

        try {
            ttl?.validate()

            // A static TTL is fixed in the config, so it is parsed here to reject an unparseable
            // value before any record arrives; non-static TTL configs only get their own validate
            // call.
            if (ttl is StaticKeyFieldConfig) {
                TtlParser().parse(ttl.value)
            }
        } catch (e: Exception) {
            throw Exception("invalid config for ttl - ${e.message ?: ""}", e)
        }
    }
}
