package com.aerospike.connect.inbound.model

import com.aerospike.connect.inbound.InboundMessageTransform
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The transform class of a topic, its params, and whether it may return composite operations,
 * which are not atomic.
 */
data class InboundMessageTransformConfig(
    @param:JsonProperty("class", required = true)
    val inboundMessageTransformClass: Class<out InboundMessageTransform<*>>,
    val params: Map<String, Any?> = emptyMap(),
    @param:JsonProperty("unsafe-composite")
    val unsafeComposite: Boolean = false,
)
