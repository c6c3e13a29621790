/*
 * Tags metrics with a TickerPriority held in a weakly keyed side table, and adds registry
 * overloads that get or create a named metric and tag it.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Histogram
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.WeakHashMap

private val metricPriorities: WeakHashMap<Metric, TickerPriority> = WeakHashMap()

var Metric.tickerPriority: TickerPriority
    get() {
        // Untagged metrics read as TickerPriority("", 0), and that default is not stored.
        return metricPriorities[this] ?: TickerPriority("", 0)
    }
    set(value) {
        metricPriorities[this] = value
    }

fun MetricRegistry.histogram(name: String, tickerGroup: String, tickerPriority: Int): Histogram {
    // Resolves to the registry member, not this extension; an existing name returns that metric,
    // whose priority is then overwritten.
    val histogram = this.histogram(name)
    histogram.tickerPriority = TickerPriority(tickerGroup, tickerPriority)

    return histogram
}

fun MetricRegistry.counter(name: String, tickerGroup: String, tickerPriority: Int): Counter {
    val counter = counter(name)
    counter.tickerPriority = TickerPriority(tickerGroup, tickerPriority)

    return counter
}

fun MetricRegistry.timer(name: String, tickerGroup: String, tickerPriority: Int): Timer {
    val timer =  timer(name)
    timer.tickerPriority = TickerPriority(tickerGroup, tickerPriority)

    return timer
}
