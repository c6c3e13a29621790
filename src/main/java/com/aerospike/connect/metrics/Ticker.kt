/*
 * Periodically writes every metric of an Aerospike metric registry and an error registry to the
 * log. A ticker channel emits once per configured interval, and a coroutine on a one-thread
 * executor consumes those ticks in report. Each tick dumps the main registry, with a log level
 * chosen per metric name, and then the error registry at error level. reportMetrics groups metrics
 * by their tickerPriority group, orders them, and hands each one to a type-specific formatter.
 * stop cancels the channel and closes the executor.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import mu.KLogger
import mu.KotlinLogging

/**
 * Reporting starts in init as soon as the instance is built, with no separate start call; stop is
 * the only way to end it.
 */
@Singleton
class Ticker @Inject internal constructor(
    internal val metricRegistry: AerospikeMetricRegistry,
    private val errorRegistry: ErrorRegistry,
    @Named("com.aerospike.connect.metrics.inject.TickerInterval") private val tickerIntervalSeconds: Int
) {
    companion object {
        val log: KLogger = KotlinLogging.logger {}
        internal val traceLogger = TraceLoggerProxy(log)
        internal val debugLogger = DebugLoggerProxy(log)
        internal val infoLogger = InfoLoggerProxy(log)
        internal val warnLogger = WarnLoggerProxy(log)
        internal val errorLogger = ErrorLoggerProxy(log)
        private val rateUnit: TimeUnit = TimeUnit.SECONDS
        private val durationUnit: TimeUnit = TimeUnit.MILLISECONDS
        /**
         * rateFactor is 1 because meter rates are already per second, so convertRate leaves them
         * unchanged; durationFactor is 1,000,000 nanoseconds per millisecond.
         */
        private val rateFactor: Long = rateUnit.toSeconds(1)
        private val durationFactor: Long = durationUnit.toNanos(1)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private val tickerChannel: ReceiveChannel<Unit>
    /**
     * A single thread runs the reporting loop, so two reports never overlap; stop closes this
     * dispatcher.
     */
    private val executor: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    init {
        @OptIn(ObsoleteCoroutinesApi::class)
        tickerChannel =
            ticker(delayMillis = (tickerIntervalSeconds * 1000).toLong())
        // The try wraps the whole loop, so any exception thrown from a report is logged and also
        // ends all further reporting.
        CoroutineScope(executor).launch {
            try {
                report()
            } catch (ex: Exception) {
                log.error(ex) { }
            }
        }
    }

    fun stop() {
        // Cancelling the channel ends the for loop in report before the executor thread is shut
        // down.
        tickerChannel.cancel()
        executor.close()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun report() {
        // Each element is one tick; the loop suspends between ticks and stops once the channel is
        // cancelled.
        for (event in tickerChannel) {
            // A level configured for the metric name picks the proxy, and INFO or any unmatched
            // level falls back to infoLogger.
            reportMetrics(metricRegistry) { metricName ->
                when (metricRegistry.getLogLevel(metricName)) {
                    Level.TRACE -> traceLogger
                    Level.DEBUG -> debugLogger
                    Level.WARN -> warnLogger
                    Level.ERROR -> errorLogger
                    else -> infoLogger
                }
            }
            // Metrics from the error registry ignore per-name levels and always go through
            // errorLogger.
            errorRegistry.report { registry ->
                reportMetrics(registry) { errorLogger }
            }
        }
    }

    internal fun reportMetrics(
        registry: MetricRegistry,
        getLogger: (String) -> LoggerProxy
    ) {
        // get all metrics as group -> list of (name, Metric)
        val groupSortedMetrics = mutableMapOf<String, MutableList<Pair<String, Metric>>>()
        // All five typed maps feed one map keyed by group, so metrics of different types in the
        // same group print together.
        putMetrics(registry.gauges, groupSortedMetrics)
        putMetrics(registry.counters, groupSortedMetrics)
        putMetrics(registry.histograms, groupSortedMetrics)
        putMetrics(registry.meters, groupSortedMetrics)
        putMetrics(registry.timers, groupSortedMetrics)

        // Groups print in name order; within a group a lower priority number comes first, and
        // equal priorities fall back to name order, so "a.x" comes before "b.y".
        groupSortedMetrics.toSortedMap().forEach { entry ->
            entry.value.sortWith { (s1, m1), (s2, m2) ->
                val priorityDiff = m1.tickerPriority.priority - m2.tickerPriority.priority
                if (priorityDiff != 0) priorityDiff else s1.compareTo(s2)
            }
            entry.value.forEach { (name, metric) ->
                val logger = getLogger(name)
                // Checking isEnabled first skips snapshot and rate work for metrics whose level is
                // switched off.
                if (logger.isEnabled()) {
                    when (metric) {
                        is Timer -> logTimer(name, metric, logger)
                        is Meter -> logMeter(name, metric, logger)
                        is Histogram -> logHistogram(name, metric, logger)
                        is Counter -> logCounter(name, metric, logger)
                        is Gauge<*> -> logGauge(name, metric, logger)
                    }
                }
            }
        }
    }

    private fun putMetrics(
        metrics: Map<String, Metric>,
        aggregate: MutableMap<String, MutableList<Pair<String, Metric>>>
    ) {
        for (entry in metrics.entries) {
            // A new group starts with a one-element list, and a later metric in the same group is
            // appended to the existing list.
            aggregate.merge(
                entry.value.tickerPriority.group,
                mutableListOf(entry.key to entry.value)) { l1, l2 ->
                    l1.addAll(l2)
                    l1
                }
        }
    }

    private fun logTimer(name: String, timer: Timer, logger: LoggerProxy) {
        // One snapshot is taken so that min, max and all percentiles come from the same sample
        // set.
        val snapshot = timer.snapshot
        logger.log("{}: count={}", name, timer.count)
        logger.log(
            "{}: rate(per second) mean={}, m1={}, m5={}, m15={}",
            name,
            convertRate(timer.meanRate),
            convertRate(timer.oneMinuteRate),
            convertRate(timer.fiveMinuteRate),
            convertRate(timer.fifteenMinuteRate))
        logger.log(
            "{}: duration(ms) min={}, max={}, mean={}, stddev={}, median={}, p75={}, p95={}, p98={}, p99={}, p999={}",
            name,
            convertDuration(snapshot.min.toDouble()),
            convertDuration(snapshot.max.toDouble()),
            convertDuration(snapshot.mean),
            convertDuration(snapshot.stdDev),
            convertDuration(snapshot.median),
            convertDuration(snapshot.get75thPercentile()),
            convertDuration(snapshot.get95thPercentile()),
            convertDuration(snapshot.get98thPercentile()),
            convertDuration(snapshot.get99thPercentile()),
            convertDuration(snapshot.get999thPercentile()))
    }

    private fun logMeter(name: String, meter: Meter, logger: LoggerProxy) {
        logger.log("{}: count={}", name, meter.count)
        logger.log(
            "{}: rate(per second) mean={}, m1={}, m5={}, m15={}",
            name,
            convertRate(meter.meanRate),
            convertRate(meter.oneMinuteRate),
            convertRate(meter.fiveMinuteRate),
            convertRate(meter.fifteenMinuteRate))
    }

    /**
     * Histogram values are printed raw, with no unit conversion.
     */
    private fun logHistogram(name: String, histogram: Histogram, logger: LoggerProxy) {
        val snapshot = histogram.snapshot
        logger.log(
            "{}: count={}, min={}, max={}, mean={}, stddev={}, median={}, p75={}, p95={}, p98={}, p99={}, p999={}",
            name,
            histogram.count,
            snapshot.min,
            snapshot.max,
            snapshot.mean,
            snapshot.stdDev,
            snapshot.median,
            snapshot.get75thPercentile(),
            snapshot.get95thPercentile(),
            snapshot.get98thPercentile(),
            snapshot.get99thPercentile(),
            snapshot.get999thPercentile())
    }

    private fun logCounter(name: String, counter: Counter, logger: LoggerProxy) {
        logger.log("{}: count={}", name, counter.count)
    }

    private fun logGauge(name: String, gauge: Gauge<*>, logger: LoggerProxy) {
        logger.log("{}: value={}", name, gauge.value)
    }

    private fun convertDuration(duration: Double): Double {
        // Snapshot values are in nanoseconds, so a mean of 2,500,000 becomes 2.5 ms.
        return duration / durationFactor
    }

    private fun convertRate(rate: Double): Double {
        return rate * rateFactor
    }
}
