/*
 * Values the on-error setting accepts, parsed by InvalidRecordErrorDeserializer.
 */
package com.aerospike.connect.kafka.inbound.config

enum class InvalidRecordError {
    KILL_TASK,
    IGNORE,
}
