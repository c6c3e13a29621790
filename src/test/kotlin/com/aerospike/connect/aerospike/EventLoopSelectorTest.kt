package com.aerospike.connect.aerospike

import com.aerospike.client.async.NioEventLoops
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class EventLoopSelectorTest {
    /** Loop indices handed to each of [threads] dedicated threads, called in turn, [calls] times each. */
    private fun loopsPerThread(loops: Int, threads: Int, calls: Int): List<List<Int>> {
        val eventLoops = NioEventLoops(loops)
        val selector = EventLoopSelector(eventLoops, threads)
        // One single-thread executor per thread, so each submit runs on that thread.
        val executors = List(threads) { Executors.newSingleThreadExecutor() }
        val got = List(threads) { mutableListOf<Int>() }
        // The threads take turns in each round, and each thread's list keeps its own sequence.
        repeat(calls) {
            executors.forEachIndexed { t, e ->
                got[t] += e.submit(Callable { runBlocking { selector.getEventLoop().index } }).get()
            }
        }
        // The executors are shut down before the loops are closed.
        executors.forEach { it.shutdown() }
        eventLoops.close()
        return got
    }

    @Test
    fun `each thread cycles through its own round-robin group of loops`() {
        // With 4 loops and 2 threads, thread 0 alternates loops 2 and 0 and thread 1 alternates
        // loops 3 and 1.
        assertEquals(listOf(listOf(2, 0, 2, 0), listOf(3, 1, 3, 1)), loopsPerThread(4, 2, 4))
        // More threads than loops: groups of one loop each, shared round-robin.
        assertEquals(listOf(listOf(0, 0), listOf(1, 1), listOf(0, 0)), loopsPerThread(2, 3, 2))
    }
}
