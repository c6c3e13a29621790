/*
 * Reads a single record by key through an injected AerospikeClient provider, serving as the
 * AerospikeReader implementation.
 */
package com.aerospike.connect.inbound

import com.aerospike.client.AerospikeClient
import com.aerospike.client.Key
import com.aerospike.client.Record
import javax.inject.Inject
import javax.inject.Provider

/**
 * Implementation of [AerospikeReader] using [AerospikeClient].
 */
class DefaultAerospikeReader @Inject constructor(
    private val aerospikeClientProvider: Provider<AerospikeClient>,
) : AerospikeReader {

    override fun getRecord(key: Key?): Record? {
        val aerospikeClient = aerospikeClientProvider.get()
        // A null policy argument makes the client fall back to its default read policy.
        return aerospikeClient[null, key]
    }
}
