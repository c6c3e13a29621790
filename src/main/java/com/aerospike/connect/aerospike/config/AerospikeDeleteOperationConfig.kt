package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.WritePolicy
import com.fasterxml.jackson.annotation.JsonProperty

/** Delete settings; unset values are those of a fresh WritePolicy. */
data class AerospikeDeleteOperationConfig(
    @param:JsonProperty("durable-delete")
    val durableDelete: Boolean = WritePolicy().durableDelete,
    @param:JsonProperty("max-retries")
    val maxRetries: Int = WritePolicy().maxRetries,
    @param:JsonProperty("total-timeout")
    val totalTimeout: Int = WritePolicy().totalTimeout,
) : AerospikeOperationConfig {
    /**
     * No range check: any Int is accepted for max-retries and total-timeout.
     */
    override fun validate() {
        // Everything done in constructor is enough for this class.
    }
}
