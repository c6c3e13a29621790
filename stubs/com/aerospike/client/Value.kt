// Stand-in for the database client library: an in-memory replacement used because the real client can't be had here.
package com.aerospike.client

/** A bin or key value, normalised like the server stores it: 64-bit integers and doubles. */
abstract class Value {
    abstract fun getObject(): Any?

    override fun equals(other: Any?): Boolean {
        if (other !is Value) return false
        val a = getObject()
        val b = other.getObject()
        return if (a is ByteArray && b is ByteArray) a.contentEquals(b) else a == b
    }

    override fun hashCode(): Int = getObject().let { if (it is ByteArray) it.contentHashCode() else it.hashCode() }

    override fun toString(): String = getObject().let { if (it is ByteArray) it.contentToString() else it.toString() }

    private class Plain(private val obj: Any?) : Value() {
        override fun getObject(): Any? = obj
    }

    companion object {
        @JvmStatic fun get(value: String): Value = Plain(value)
        /**
         * Ints become Long here, while the real client's integer value hands back an Integer.
         */
        @JvmStatic fun get(value: Int): Value = Plain(value.toLong())
        @JvmStatic fun get(value: Long): Value = Plain(value)
        @JvmStatic fun get(value: ByteArray): Value = Plain(value.copyOf())
        @JvmStatic fun get(value: Any?): Value = value as? Value ?: Plain(normalise(value))

        // Copies containers and byte arrays, so a normalised value shares nothing with its source.
        private fun normalise(value: Any?): Any? = when (value) {
            null, is String, is Boolean -> value
            is Value -> normalise(value.getObject())
            is Byte, is Short, is Int, is Long -> (value as Number).toLong()
            is Float, is Double -> (value as Number).toDouble()
            is ByteArray -> value.copyOf()
            is List<*> -> value.map { normalise(it) }
            is Map<*, *> -> value.entries.associate { normalise(it.key) to normalise(it.value) }
            else -> throw AerospikeException("Unsupported value type: ${value.javaClass.name}")
        }
    }
}
