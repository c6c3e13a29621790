package com.aerospike.connect.inbound.exception

/** Class for exceptions thrown for a record operation that can't be executed. */
class InvalidAerospikeRecordOperationException(message: String) : Exception(message)
