/*
 * Converts one Kafka sink record into an Aerospike put or delete operation driven by the topic's
 * configuration. The record is checked and converted, and then the field extractor applies the
 * topic mapping to yield key, bins and an optional ttl. The runtime type of the topic's operation
 * config selects the branch, and each branch builds a fresh policy from that config.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.aerospike.config.AerospikeDeleteOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransform
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.inbound.operation.AerospikeDeleteOperation
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.kafka.inbound.config.KafkaTopicConfig
import com.aerospike.connect.kafka.inbound.converter.KafkaRecord
import com.aerospike.connect.kafka.inbound.converter.KafkaToAerospikeFieldExtractor
import org.apache.kafka.connect.sink.SinkRecord
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Converts a Kafka [SinkRecord] to an Aerospike record operation ([AerospikePutOperation]
 * or [AerospikeDeleteOperation]) based on the [KafkaTopicConfig] for the record's topic.
 */
@Singleton
class KafkaInboundDefaultMessageTransform @Inject constructor(
    private val topicConfig: KafkaTopicConfig,
    private val kafkaToAerospikeFieldExtractor: KafkaToAerospikeFieldExtractor
) : InboundMessageTransform<SinkRecord> {

    override fun transform(record: SinkRecord): AerospikeRecordOperation {
        val kafkaRecord = KafkaRecord.checkAndConvert(record)
        // The extractor's result is destructured into key, bins and ttl, where ttl may be null.
        val (key, bins, ttl) = kafkaToAerospikeFieldExtractor.extract(topicConfig.mapping, kafkaRecord)
        val operation: AerospikeRecordOperation
        when (val aerospikeOperationConfig = topicConfig.aerospikeOperation) {
            is AerospikeWriteOperationConfig -> {
                val writePolicy = aerospikeOperationConfig.getWritePolicy()
                // A null ttl keeps the policy's default expiration, while a ttl of 3600 sets
                // expiration to 3600.
                if (ttl != null) {
                    writePolicy.expiration = ttl
                }
                operation = AerospikePutOperation(key, writePolicy, bins)
            }
            is AerospikeDeleteOperationConfig -> {
                // The delete branch uses only the key, so any extracted bins and ttl are dropped.
                operation = AerospikeDeleteOperation(key, aerospikeOperationConfig.getDeletePolicy())
            }
            else -> {
                // Any other config subtype fails the conversion, and the message names the
                // unexpected class.
                throw ConvertToAerospikeException(
                    "Unsupported ${AerospikeOperationConfig::class.java} implementation " +
                        "${aerospikeOperationConfig::class.java} found"
                )
            }
        }
        return operation
    }

    /**
     * Only durableDelete, retries and timeout come from the config, and every other field keeps
     * the WritePolicy defaults.
     */
    private fun AerospikeDeleteOperationConfig.getDeletePolicy(): WritePolicy {
        return WritePolicy().also { writePolicy ->
            writePolicy.durableDelete = durableDelete
            writePolicy.maxRetries = maxRetries
            writePolicy.totalTimeout = totalTimeout
        }
    }

    /**
     * A new policy is built per call, so the ttl override above changes only this record's
     * operation and not the shared config.
     */
    private fun AerospikeWriteOperationConfig.getWritePolicy(): WritePolicy {
        return WritePolicy().also { writePolicy ->
            writePolicy.recordExistsAction = recordExistsAction
            writePolicy.sendKey = sendKey
            writePolicy.maxRetries = maxRetries
            writePolicy.totalTimeout = totalTimeout
        }
    }
}
