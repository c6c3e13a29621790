package com.aerospike.connect.inbound.operation

/** Nothing is written for the message. */
object AerospikeSkipRecordOperation : AerospikeRecordOperation
