package com.aerospike.connect.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import org.slf4j.LoggerFactory

/** Sets logger levels in logback: the custom defaults, overridden by the config's levels. */
class LoggingConfigurator(
    loggingConfig: LoggingConfig,
    customDefaultLevels: Map<String, String>,
) {
    init {
        // Map plus lets a configured level replace the default for the same logger; unknown level
        // text becomes DEBUG.
        val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        (customDefaultLevels + loggingConfig.levels).forEach { (name, level) ->
            loggerContext.getLogger(name).level = Level.toLevel(level)
        }
    }
}
