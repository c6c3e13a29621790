package com.aerospike.connect.logging

/** Log levels by logger name, e.g. `com.aerospike: debug`. */
data class LoggingConfig(
    val levels: Map<String, String> = emptyMap(),
)
