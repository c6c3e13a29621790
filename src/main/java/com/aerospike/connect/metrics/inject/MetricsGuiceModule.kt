/*
 * Binds a new MetricRegistry under the error-registry name, and the ticker interval in seconds,
 * which is 60 unless given.
 */
package com.aerospike.connect.metrics.inject

import com.codahale.metrics.MetricRegistry
import com.google.inject.AbstractModule
import com.google.inject.name.Names

/** Binds the registry of error counters and the Ticker's report interval. */
class MetricsGuiceModule(private val tickerIntervalSeconds: Int = 60) : AbstractModule() {
    override fun configure() {
        // toInstance binds one registry for the injector, so every injection under this name
        // shares its counters.
        bind(MetricRegistry::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.metrics.inject.MetricsGuiceModule.errorRegistry"))
            .toInstance(MetricRegistry())
        // Bound as a constant so the interval can be injected as an Int under the TickerInterval
        // name.
        bindConstant()
            .annotatedWith(Names.named("com.aerospike.connect.metrics.inject.TickerInterval"))
            .to(tickerIntervalSeconds)
    }
}
