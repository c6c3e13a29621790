package com.aerospike.connect.aerospike

import com.aerospike.client.Bin
import com.aerospike.client.Key

/** A record converted for the database; a null ttl leaves the write policy's expiration. */
data class AerospikeRecord(
    val key: Key,
    val bins: List<Bin>,
    val ttl: Int?,
)
