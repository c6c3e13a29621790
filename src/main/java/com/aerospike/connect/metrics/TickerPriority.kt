package com.aerospike.connect.metrics

/** Where the Ticker reports a metric: in its group, ordered by priority. */
data class TickerPriority(
    val group: String,
    val priority: Int,
)
