package com.aerospike.connect.inbound

import com.aerospike.client.Key
import com.aerospike.client.Record

/** Reads records from the database, for transforms that need the stored state. */
interface AerospikeReader {
    /**
     * The key may be null, and null may be returned instead of a record.
     */
    fun getRecord(key: Key?): Record?
}
