// Stand-in for the database client library: an in-memory replacement used because the real client can't be had here.
package com.aerospike.client.listener

import com.aerospike.client.AerospikeException
import com.aerospike.client.Key
import com.aerospike.client.Record

interface WriteListener {
    fun onSuccess(key: Key)
    fun onFailure(exception: AerospikeException)
}

interface DeleteListener {
    fun onSuccess(key: Key, existed: Boolean)
    fun onFailure(exception: AerospikeException)
}

interface RecordListener {
    fun onSuccess(key: Key, record: Record?)
    fun onFailure(exception: AerospikeException)
}
