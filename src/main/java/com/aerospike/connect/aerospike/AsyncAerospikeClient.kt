/*
 * Turns the client's listener-based asynchronous put, delete and operate into suspending
 * functions. Each call first takes an event loop from the selector, then suspends until the
 * listener fires, and resumes with the result or throws the AerospikeException. The client and its
 * event loops are owned here and are released together by close.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.AerospikeClient
import com.aerospike.client.AerospikeException
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Operation
import com.aerospike.client.Record
import com.aerospike.client.async.EventLoops
import com.aerospike.client.listener.DeleteListener
import com.aerospike.client.listener.RecordListener
import com.aerospike.client.listener.WriteListener
import com.aerospike.client.policy.WritePolicy
import javax.inject.Provider
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Suspending calls over the client's asynchronous ones, each run on the event loop that the
 * selector hands to the calling thread.
 */
class AsyncAerospikeClient(
    private val client: AerospikeClient,
    private val eventLoops: EventLoops,
    private val eventLoopSelector: Provider<EventLoopSelector>,
) {

    suspend fun put(policy: WritePolicy?, key: Key, vararg bins: Bin) {
        // Chosen before suspending, while still on the thread that runs the coroutine.
        val eventLoop = eventLoopSelector.get().getEventLoop()
        suspendCoroutine { continuation ->
            client.put(eventLoop, object : WriteListener {
                // The listener runs on the event loop thread, and resume hands the result back to
                // the suspended caller.
                override fun onSuccess(key: Key) = continuation.resume(Unit)
                override fun onFailure(exception: AerospikeException) =
                    continuation.resumeWithException(exception)
            }, policy, key, *bins)
        }
    }

    /** Returns whether the record existed. */
    suspend fun delete(policy: WritePolicy?, key: Key): Boolean {
        val eventLoop = eventLoopSelector.get().getEventLoop()
        return suspendCoroutine { continuation ->
            client.delete(eventLoop, object : DeleteListener {
                // existed is false when no record had the key, and the call still succeeds.
                override fun onSuccess(key: Key, existed: Boolean) = continuation.resume(existed)
                override fun onFailure(exception: AerospikeException) =
                    continuation.resumeWithException(exception)
            }, policy, key)
        }
    }

    suspend fun operate(policy: WritePolicy?, key: Key, operations: List<Operation>): Record? {
        val eventLoop = eventLoopSelector.get().getEventLoop()
        return suspendCoroutine { continuation ->
            client.operate(eventLoop, object : RecordListener {
                // The record is passed through as is, so callers must handle null.
                override fun onSuccess(key: Key, record: Record?) = continuation.resume(record)
                override fun onFailure(exception: AerospikeException) =
                    continuation.resumeWithException(exception)
            }, policy, key, *operations.toTypedArray())
        }
    }

    fun close() {
        // The client is closed before the event loops its async calls run on.
        client.close()
        eventLoops.close()
    }
}
