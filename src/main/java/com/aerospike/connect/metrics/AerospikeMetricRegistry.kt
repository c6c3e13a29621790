package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton

/**
 * An extension of MetricRegistry that also keeps the logging level associated with each metric,
 * allowing for the logging level to be configured independently at runtime.
 */
@Singleton
class AerospikeMetricRegistry : MetricRegistry() {

    /** Map of the logging level associated with each metric */
    private val levels: ConcurrentHashMap<String, Level> = ConcurrentHashMap<String, Level>()

    /**
     * Registers or fetches the counter, then records its level; a repeat call with the same name
     * overwrites the earlier level.
     */
    fun counter(name: String, level: Level): Counter {
        val counter  = super.counter(name)
        this.levels[name] = level
        return counter
    }

    /**
     * The supplier is used only when no gauge of that name exists yet; the level is stored either
     * way.
     */
    fun gauge(name: String, supplier: MetricSupplier<Gauge<Any>>, level: Level): Gauge<Any> {
        val gauge  = super.gauge(name, supplier)
        this.levels[name] = level
        return gauge
    }

    fun histogram(name: String, level: Level): Histogram {
        val histogram  = super.histogram(name)
        this.levels[name] = level
        return histogram
    }

    fun meter(name: String, level: Level): Meter {
        val meter  = super.meter(name)
        this.levels[name] = level
        return meter
    }

    fun timer(name: String, level: Level): Timer {
        val timer  = super.timer(name)
        this.levels[name] = level
        return timer
    }

    /** Reassigns a new logging level to a given metric */
    fun setLogLevel(name: String, level: Level) {
        // Only metrics already registered through these methods get a level, so unknown names are
        // ignored rather than added.
        if(this.levels.containsKey(name)) {
            this.levels[name] = level
        }
    }

    /** Retrieves the logging level associated with a given metric*/
    fun getLogLevel(name: String): Level? {
        // Null means the metric was never registered with a level here.
        return this.levels[name]
    }
}
