package com.aerospike.connect.inbound.operation

/** An operation on a single record. */
interface AerospikeSingleRecordOperation : AerospikeRecordOperation
