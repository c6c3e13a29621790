package com.aerospike.connect.outbound.parser

import java.util.Base64

/** Rules for map keys that must become Avro (string) map keys. */
object RecordParser {

    /** A database map key may be a string, an integer or bytes; null and other types are rejected. */
    fun assertValidKeyTypes(map: Map<Any, Any?>) {
        // Keys are typed as non-null, yet Java callers can still pass a null key, hence the check.
        map.keys.forEach { key ->
            @Suppress("SENSELESS_COMPARISON")
            if (key == null) {
                throw Exception("key in map is null")
            }
            // Int, Long, Short and Byte keys pass; a Double or Boolean key is rejected.
            if (key !is String && key !is Int && key !is Long && key !is Short && key !is Byte &&
                key !is ByteArray
            ) {
                throw Exception("key in map is not of a valid map key type, but is ${key::class.java}")
            }
        }
    }

    /** Strings stay as they are, bytes become Base64 text and integers their decimal text. */
    fun convertToValidAvroKey(key: Any): String {
        // E.g. bytes {1, 2, 3} give "AQID", and 42L gives "42".
        return when (key) {
            is String -> key
            is ByteArray -> Base64.getEncoder().encodeToString(key)
            else -> key.toString()
        }
    }
}
