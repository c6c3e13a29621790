/*
 * Builds one LoggingConfigurator from the given config and custom default levels (empty unless
 * passed) and binds it as a fixed instance, so every injection receives that same object.
 */
package com.aerospike.connect.logging.inject

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.google.inject.AbstractModule

class LoggingGuiceModule(
    private val loggingConfig: LoggingConfig,
    private val customDefaultLevels: Map<String, String> = mapOf()
) : AbstractModule() {

    override fun configure() {
        val configurator = LoggingConfigurator(loggingConfig, customDefaultLevels)
        bind(LoggingConfigurator::class.java).toInstance(configurator)
    }
}
