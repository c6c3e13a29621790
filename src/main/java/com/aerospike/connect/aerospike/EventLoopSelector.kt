/*
 * Gives each calling thread event loops from a group that thread owns, so its repeated calls stay
 * on the same loops. The constructor splits the loops into numThreads groups. getEventLoop reuses
 * the group owned by the current thread id, otherwise claims the first unowned group under the
 * mutex.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging
import kotlin.random.Random

class EventLoopSelector(
    private val eventLoops: EventLoops,
    private val numThreads: Int,
) {
    private val mutex = Mutex()
    /**
     * With 5 loops and 2 threads, group 0 gets loops 0, 2, 4 and group 1 gets 1, 3; with 3 loops
     * and 5 threads, the groups get [0], [1], [2], [0], [1], so some loops are shared.
     */
    private val threadAndEventLoops : List<ThreadEventLoops> =
        if (numThreads <= eventLoops.size) {
            (0 until numThreads).map {
                val indices = (0 until eventLoops.size).filter { i -> i % numThreads == it }
                log.debug { "assigning thread:$it, eventLoops:$indices" }
                ThreadEventLoops(indices.map { i -> eventLoops.get(i) })
            }
        } else {
            (0 until numThreads).map {
                val index = it % eventLoops.size
                log.debug { "assigning thread:$it, eventLoops:[$index]" }
                ThreadEventLoops(listOf(eventLoops.get(index)))
            }
        }

    private class ThreadEventLoops(private val eventLoops: List<EventLoop>) {
        private var index = 0
        /**
         * -1 marks the group as unowned; once take sets an id, it is never cleared.
         */
        private var threadId: Long = -1

        private val mutex = Mutex()

        private fun taken() = threadId != -1L

        fun ownerThreadId() = threadId

        fun eventLoop(): EventLoop {
            // Advances before reading, so the first call returns element 1 mod size and later
            // calls rotate through the group.
            index = (index + 1) % eventLoops.size
            return eventLoops[index]
        }

        suspend fun take(id: Long): Boolean = mutex.withLock {
            if (taken()) {
                false
            } else {
                log.debug { "assigning event loops to thread:$id" }
                threadId = id
                true
            }
        }
    }

    suspend fun getEventLoop(): EventLoop {
        val id = Thread.currentThread().id

        threadAndEventLoops.firstOrNull { it.ownerThreadId() == id }?.let { return it.eventLoop() }

        return mutex.withLock {
            // The ownership check is repeated under the lock. If an earlier call from this thread
            // claimed a group while this one waited, this call reuses that group instead of
            // claiming a second.
            threadAndEventLoops.firstOrNull { it.ownerThreadId() == id }?.let { return it.eventLoop() }

            for (e in threadAndEventLoops) {
                if (e.take(id)) {
                    return e.eventLoop()
                }
            }

            // Every group is already claimed by another thread; share a random one.
            val index = Random.nextInt(threadAndEventLoops.size)
            threadAndEventLoops[index].eventLoop()
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
