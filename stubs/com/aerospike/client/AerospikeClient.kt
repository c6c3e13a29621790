// Stand-in for the database client library: an in-memory replacement used because the real client can't be had here.
package com.aerospike.client

import com.aerospike.client.async.EventLoop
import com.aerospike.client.listener.DeleteListener
import com.aerospike.client.listener.RecordListener
import com.aerospike.client.listener.WriteListener
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.client.policy.Policy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.client.policy.WritePolicy
import java.io.Closeable

/** Connects to nothing: every client in the JVM shares one in-memory store standing for the server. */
@Suppress("UNUSED_PARAMETER")
class AerospikeClient(policy: ClientPolicy?, vararg hosts: Host) : Closeable {
    @Volatile
    private var closed = false

    /**
     * The policy is ignored in this stub, so timeouts and retries never apply, unlike the real
     * client, which honours them.
     */
    operator fun get(policy: Policy?, key: Key?): Record? {
        checkOpen()
        return Store.read(key ?: throw AerospikeException("Key is null"))
    }

    /**
     * Only the write policy's recordExistsAction and expiration are used in this stub; sendKey,
     * durableDelete and timeouts have no effect, unlike in the real client.
     */
    fun put(eventLoop: EventLoop, listener: WriteListener, policy: WritePolicy?, key: Key, vararg bins: Bin) =
        async(eventLoop, listener::onFailure, { Store.write(key, policy ?: WritePolicy(), bins.map { Operation.put(it) }) }) {
            listener.onSuccess(key)
        }

    fun delete(eventLoop: EventLoop, listener: DeleteListener, policy: WritePolicy?, key: Key) =
        async(eventLoop, listener::onFailure, { Store.delete(key) }) { listener.onSuccess(key, it) }

    fun operate(eventLoop: EventLoop, listener: RecordListener, policy: WritePolicy?, key: Key, vararg operations: Operation) =
        async(eventLoop, listener::onFailure, { Store.write(key, policy ?: WritePolicy(), operations.toList()) }) {
            listener.onSuccess(key, it)
        }

    override fun close() {
        closed = true
    }

    private fun checkOpen() {
        if (closed) throw AerospikeException("Client is closed")
    }

    private fun <T> async(eventLoop: EventLoop, onFailure: (AerospikeException) -> Unit, work: () -> T, onSuccess: (T) -> Unit) {
        try {
            eventLoop.execute {
                val result = try {
                    checkOpen()
                    work()
                } catch (e: Exception) {
                    onFailure(e as? AerospikeException ?: AerospikeException(e.toString(), e))
                    return@execute
                }
                onSuccess(result)
            }
        } catch (e: Exception) {
            onFailure(AerospikeException("Event loop rejected the command", e))
        }
    }
}

private class Stored(val bins: Map<String, Any?>, val generation: Int, val expiresAt: Long)

private object Store {
    private val records = HashMap<Key, Stored>()

    @Synchronized
    fun read(key: Key): Record? = live(key, System.currentTimeMillis())?.let { snapshot(it) }

    @Synchronized
    fun delete(key: Key): Boolean = live(key, System.currentTimeMillis()) != null && records.remove(key) != null

    @Synchronized
    fun write(key: Key, policy: WritePolicy, operations: List<Operation>): Record? {
        val now = System.currentTimeMillis()
        val existing = live(key, now)
        val action = policy.recordExistsAction
        if (existing != null && action == RecordExistsAction.CREATE_ONLY) {
            throw AerospikeException("Key already exists: $key")
        }
        if (existing == null && (action == RecordExistsAction.UPDATE_ONLY || action == RecordExistsAction.REPLACE_ONLY)) {
            throw AerospikeException("Key not found: $key")
        }
        val replace = action == RecordExistsAction.REPLACE || action == RecordExistsAction.REPLACE_ONLY
        val bins = if (existing == null || replace) LinkedHashMap() else LinkedHashMap(existing.bins)
        for (op in operations) {
            val value = op.bin.value.getObject()
            when {
                op.add -> bins[op.bin.name] = add(bins[op.bin.name], value, op.bin.name)
                value == null -> bins.remove(op.bin.name)
                else -> bins[op.bin.name] = Value.get(value).getObject()
            }
        }
        if (bins.isEmpty()) {
            // Like the server: a record left without bins no longer exists.
            records.remove(key)
            return null
        }
        // An expiration of 0 means the record never expires in this stub, whereas the server
        // applies the namespace's default time to live; -1 also never expires.
        val expiresAt = when {
            policy.expiration > 0 -> now + policy.expiration * 1000L
            policy.expiration == -2 -> existing?.expiresAt ?: 0L
            else -> 0L
        }
        val stored = Stored(bins, (existing?.generation ?: 0) + 1, expiresAt)
        records[key] = stored
        return snapshot(stored)
    }

    private fun add(current: Any?, delta: Any?, name: String): Any = when {
        current == null && (delta is Long || delta is Double) -> delta
        current is Long && delta is Long -> current + delta
        current is Number && delta is Number && (current is Double || delta is Double) -> current.toDouble() + delta.toDouble()
        else -> throw AerospikeException("Bin $name: cannot add $delta to $current")
    }

    private fun live(key: Key, now: Long): Stored? {
        val stored = records[key] ?: return null
        if (stored.expiresAt != 0L && stored.expiresAt <= now) {
            records.remove(key)
            return null
        }
        return stored
    }

    // Copies the bins (deeply, via Value normalisation) and rounds the remaining time to live up to whole seconds.
    private fun snapshot(stored: Stored): Record {
        val ttl = if (stored.expiresAt == 0L) 0 else ((stored.expiresAt - System.currentTimeMillis() + 999) / 1000).toInt()
        return Record(stored.bins.mapValues { Value.get(it.value).getObject() }, stored.generation, ttl)
    }
}
