package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.client.policy.WritePolicy
import com.fasterxml.jackson.annotation.JsonProperty

/** Write settings; unset values are those of a fresh WritePolicy. */
data class AerospikeWriteOperationConfig(
    @param:JsonProperty("record-exists-action")
    val recordExistsAction: RecordExistsAction = WritePolicy().recordExistsAction,
    @param:JsonProperty("send-key")
    val sendKey: Boolean = WritePolicy().sendKey,
    @param:JsonProperty("max-retries")
    val maxRetries: Int = WritePolicy().maxRetries,
    @param:JsonProperty("total-timeout")
    val totalTimeout: Int = WritePolicy().totalTimeout,
) : AerospikeOperationConfig {
    /**
     * Any record-exists-action and any Int for retries or timeout is accepted; defaults come from
     * a new WritePolicy.
     */
    override fun validate() {
        // Everything done in constructor is enough for this class.
    }
}
