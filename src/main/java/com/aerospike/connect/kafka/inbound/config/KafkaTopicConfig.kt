/*
 * Per-topic configuration that ties a record mapping to an Aerospike operation and a message
 * transform. Validation first checks the mapping against the operation, then the operation itself,
 * then that the transform accepts SinkRecord input.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransformValidator
import com.aerospike.connect.inbound.model.InboundMessageTransformConfig
import com.aerospike.connect.kafka.inbound.KafkaInboundDefaultMessageTransform
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import org.apache.kafka.connect.sink.SinkRecord

data class KafkaTopicConfig(
    @param:JsonProperty(required = true) val mapping: KafkaRecordMappingConfig,
    // specifies how to handle errors related to invalid records
    @param:JsonProperty("invalid-record", required = true)
    @param:JsonDeserialize(using = InvalidRecordErrorDeserializer::class)
    val invalidRecordError: InvalidRecordError,
    @param:JsonProperty("aerospike-operation")
    val aerospikeOperation: AerospikeOperationConfig =
        AerospikeWriteOperationConfig(RecordExistsAction.UPDATE),
    @param:JsonProperty("custom-message-transform")
    val inboundMessageTransformConfig: InboundMessageTransformConfig =
        InboundMessageTransformConfig(KafkaInboundDefaultMessageTransform::class.java, emptyMap(), false)
) {

    fun validate() {
        mapping.validate(aerospikeOperation)
        aerospikeOperation.validate()
        // The transform is checked against SinkRecord, the record type a Kafka Connect sink
        // receives.
        InboundMessageTransformValidator.validateInboundMessageTransform(
            inboundMessageTransformConfig,
            SinkRecord::class.java
        )
    }
}
