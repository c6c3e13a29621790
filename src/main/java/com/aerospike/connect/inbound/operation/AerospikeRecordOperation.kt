package com.aerospike.connect.inbound.operation

/** An operation to run on the database for one inbound message. */
interface AerospikeRecordOperation
