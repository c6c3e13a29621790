package com.aerospike.connect.data

/** A record's generation and expiration. */
data class Metadata(
    val generation: Int,
    val expiration: Int,
)
