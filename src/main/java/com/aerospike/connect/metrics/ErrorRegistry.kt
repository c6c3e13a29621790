/*
 * Counts thrown errors in an injected registry, passes that registry to a reporter, then removes
 * every counter, so each report covers only errors since the previous one; all three steps lock
 * the registry.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.MetricRegistry
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class ErrorRegistry @Inject constructor(@Named("com.aerospike.connect.metrics.inject.MetricsGuiceModule.errorRegistry") private val errorMetricRegistry: MetricRegistry) {

    fun record(e: Throwable) {
        synchronized(this.errorMetricRegistry) {
            // One counter per class and message pair, e.g. "java.io.IOException - timeout"; a null
            // message keys on the class name alone.
            val counterName = if (e.message != null) {
                "${e.javaClass.name} - ${e.message}"
            } else {
                e.javaClass.name
            }
            this.errorMetricRegistry.counter(counterName).inc()
        }
    }

    fun report(reporter: (MetricRegistry) -> Unit){
        synchronized(this.errorMetricRegistry) {
            reporter(this.errorMetricRegistry)
            // Skipped if the reporter throws, which leaves the counts in place.
            this.reset()
        }
    }

    /** Removes all recorded error counters. */
    private fun reset(){
        synchronized(this.errorMetricRegistry) {
            val counterSet = this.errorMetricRegistry.getCounters()
            for (nameToCounter in counterSet) {
                this.errorMetricRegistry.remove(nameToCounter.key)
            }
        }
    }

}
