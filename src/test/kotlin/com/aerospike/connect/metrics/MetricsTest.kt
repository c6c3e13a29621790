/*
 * Starts a Ticker over an AerospikeMetricRegistry and an ErrorRegistry and captures what the
 * Ticker logger emits. It checks the order and level of each line, and that stop leaves no thread
 * the ticker started still running. It also checks that the errors are reported once and then
 * cleared.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase
import com.codahale.metrics.Gauge
import com.codahale.metrics.MetricRegistry
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

class MetricsTest {
    @Test
    fun `ticker reports groups and priorities in order at each metric's level, then the errors once`() {
        // The appender is written from the ticker's thread while the test polls, so events is a
        // thread-safe list.
        val events = CopyOnWriteArrayList<ILoggingEvent>()
        val appender = object : AppenderBase<ILoggingEvent>() {
            override fun append(e: ILoggingEvent) { events += e }
        }.apply { start() }
        val log = LoggerFactory.getLogger("com.aerospike.connect.metrics.Ticker") as Logger
        log.level = Level.TRACE
        // Not additive, so these lines go only to the test appender.
        log.isAdditive = false
        log.addAppender(appender)

        val registry = AerospikeMetricRegistry()
        // Sets an optional level for a metric, then registers it in a group with a priority and
        // increments it once.
        fun counter(name: String, group: String, priority: Int, level: Level?) {
            if (level != null) registry.counter(name, level)
            registry.counter(name, group, priority).inc()
        }
        counter("c", "b", 0, Level.ERROR)
        // The gauge y joins group a with priority 1 through its tickerPriority.
        registry.gauge("y", { Gauge<Any> { 1 } }, Level.WARN).tickerPriority = TickerPriority("a", 1)
        counter("x", "a", 1, Level.DEBUG)
        counter("z", "a", 0, Level.TRACE)
        counter("w", "a", 2, Level.OFF)
        // q has no group and no level, and the expected output shows it first, at INFO.
        registry.counter("q").inc(3)
        val errors = ErrorRegistry(MetricRegistry())
        // Two exceptions with the same class and message share one counter, giving count 2.
        repeat(2) { errors.record(IllegalStateException("boom")) }
        errors.record(RuntimeException())

        val before = Thread.getAllStackTraces().keys
        val ticker = Ticker(registry, errors, 1)
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds until the 8 expected lines arrive.
        while (events.size < 8 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        ticker.stop()
        // Non-daemon threads that did not exist before the ticker are taken as its own; each must
        // end within 5 seconds of stop.
        val started = Thread.getAllStackTraces().keys.filter { it !in before && !it.isDaemon }
        started.forEach { it.join(5000) }
        assertEquals(emptyList(), started.filter { it.isAlive }.map { it.name })
        log.detachAppender(appender)
        log.level = null
        log.isAdditive = true

        // Expected order: the ungrouped q, then group a by rising priority, then group b, then the
        // errors. Each line comes at its metric's level, and w comes at INFO although Level.OFF
        // was given.
        assertEquals(listOf(
            Level.INFO to "q: count=3",
            Level.TRACE to "z: count=1",
            Level.DEBUG to "x: count=1",
            Level.WARN to "y: value=1",
            Level.INFO to "w: count=1",
            Level.ERROR to "c: count=1",
            Level.ERROR to "java.lang.IllegalStateException - boom: count=2",
            Level.ERROR to "java.lang.RuntimeException: count=1",
        ), events.take(8).map { it.level to it.formattedMessage })
        var left = -1
        // Reporting again finds no counters left, because the first report cleared them.
        errors.report { left = it.counters.size }
        assertEquals(0, left)
    }
}
