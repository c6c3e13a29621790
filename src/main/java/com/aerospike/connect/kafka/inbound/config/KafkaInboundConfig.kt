/*
 * Holds the top-level inbound settings (feature key file, Aerospike client, per-topic configs) and
 * checks them in order: key file readability, client settings, then that at least one topic exists
 * and that each topic's config validates.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File

/**
 * Top level inbound config representation
 */
data class KafkaInboundConfig(
    @param:JsonProperty("feature-key-file", required = true) val featureKeyFile: File,
    @param:JsonProperty("aerospike", required = true) val aerospikeClient: AerospikeClientConfig,
    val topics: Map<String, KafkaTopicConfig> = emptyMap()
) {

    fun validate() {
        assertReadable(featureKeyFile, "cannot read feature key file $featureKeyFile")
        aerospikeClient.validate()

        if (topics.isEmpty()) {
            throw Exception("no topics configured, topics section is empty")
        }
        for ((topic, topicConfig) in topics) {
            try {
                topicConfig.validate()
            } catch (e: Exception) {
                // Rewrapping keeps the original cause but adds the topic name, so a bad entry in a
                // multi-topic map can be found.
                throw Exception("invalid config for topic $topic - ${e.message ?: ""}", e)
            }
        }
    }
}
