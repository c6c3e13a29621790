// Stand-in for the database client library: an in-memory replacement used because the real client can't be had here.
package com.aerospike.client.async

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

interface EventLoop {
    fun execute(command: Runnable)
    val index: Int
}

interface EventLoops : Closeable {
    val size: Int
    fun get(index: Int): EventLoop
}

class NioEventLoops @JvmOverloads constructor(
    size: Int = Runtime.getRuntime().availableProcessors()
) : EventLoops {
    private class Loop(override val index: Int) : EventLoop {
        /**
         * Each loop is a plain single-thread daemon executor here, unlike the library's NIO
         * selector loops.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
            Thread(task, "event-loop-$index").apply { isDaemon = true }
        }

        override fun execute(command: Runnable) = executor.execute(command)
    }

    private val loops = List(size) { Loop(it) }

    override val size: Int get() = loops.size

    override fun get(index: Int): EventLoop = loops[index]

    override fun close() = loops.forEach { it.executor.shutdown() }
}
