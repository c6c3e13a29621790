package com.aerospike.connect.inbound

import com.aerospike.connect.inbound.operation.AerospikeRecordOperation

/** Turns one inbound message of type [T] into the operation to run on the database. */
interface InboundMessageTransform<T> {
    /**
     * A composite result is refused unless the topic sets unsafe-composite.
     */
    fun transform(message: T): AerospikeRecordOperation
}
