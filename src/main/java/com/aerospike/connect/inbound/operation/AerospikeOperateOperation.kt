/*
 * Runs the listed client Operations on one record in one operate call, with an optional write
 * policy.
 */
package com.aerospike.connect.inbound.operation

import com.aerospike.client.Key
import com.aerospike.client.Operation
import com.aerospike.client.policy.WritePolicy

data class AerospikeOperateOperation(
    val key: Key,
    val writePolicy: WritePolicy?,
    val operations: List<Operation>,
) : AerospikeSingleRecordOperation
