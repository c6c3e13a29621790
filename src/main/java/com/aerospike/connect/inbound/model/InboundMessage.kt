package com.aerospike.connect.inbound.model

/**
 * What a transform typed on it receives: the message key, the fields that the topic's bins
 * mapping extracts, and the message itself.
 */
data class InboundMessage<K, M>(
    val key: K?,
    val fields: Map<String, Any?>,
    val message: M,
)
