/*
 * Writes the given bins to one record, with an optional write policy, as AsyncAerospikeClient.put
 * takes them.
 */
package com.aerospike.connect.inbound.operation

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.policy.WritePolicy

data class AerospikePutOperation(
    val key: Key,
    val writePolicy: WritePolicy?,
    val bins: List<Bin>,
) : AerospikeSingleRecordOperation
