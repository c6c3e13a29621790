// Stand-in for the database client library: an in-memory replacement used because the real client can't be had here.
package com.aerospike.client

/**
 * No digest is computed here; keys compare by namespace, set and user key.
 */
class Key(val namespace: String, val setName: String?, val userKey: Value) {
    override fun equals(other: Any?): Boolean =
        other is Key && namespace == other.namespace && setName == other.setName && userKey == other.userKey

    override fun hashCode(): Int = (namespace.hashCode() * 31 + setName.hashCode()) * 31 + userKey.hashCode()

    override fun toString(): String = "$namespace:${setName ?: ""}:$userKey"
}

class Bin(val name: String, val value: Value) {
    constructor(name: String, value: Any?) : this(name, Value.get(value))
}

/** expiration: remaining time to live in seconds when read, or 0 if the record never expires. */
class Record(val bins: Map<String, Any?>, val generation: Int, val expiration: Int) {
    fun getValue(name: String): Any? = bins[name]
}

class Operation private constructor(internal val add: Boolean, internal val bin: Bin) {
    companion object {
        @JvmStatic fun put(bin: Bin): Operation = Operation(false, bin)
        @JvmStatic fun add(bin: Bin): Operation = Operation(true, bin)
    }
}

class Host(val name: String, val tlsName: String?, val port: Int)

class AerospikeException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
