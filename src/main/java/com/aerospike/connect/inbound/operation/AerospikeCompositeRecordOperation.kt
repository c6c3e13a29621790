package com.aerospike.connect.inbound.operation

/** Single record operations run one after another; not atomic as a whole. */
data class AerospikeCompositeRecordOperation(
    val operations: List<AerospikeSingleRecordOperation>,
) : AerospikeRecordOperation
