/*
 * Deletes the record at key; writePolicy is nullable, as in the async client's delete.
 */
package com.aerospike.connect.inbound.operation

import com.aerospike.client.Key
import com.aerospike.client.policy.WritePolicy

data class AerospikeDeleteOperation(
    val key: Key,
    val writePolicy: WritePolicy?,
) : AerospikeSingleRecordOperation
