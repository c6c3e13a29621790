package com.aerospike.connect.data

/** A record's key: namespace, set, the digest that identifies it and the user key if sent. */
data class Key(
    val namespace: String,
    val set: String?,
    val digest: ByteArray,
    val userKey: Any?,
)
