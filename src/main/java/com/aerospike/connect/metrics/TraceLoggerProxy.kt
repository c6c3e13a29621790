package com.aerospike.connect.metrics

import org.slf4j.Logger

/**
 * Emits at trace level; callers should check isEnabled first to skip building arguments.
 */
internal class TraceLoggerProxy(logger: Logger) : LoggerProxy(logger) {

    /**
     * The arguments fill the {} placeholders in format, in order.
     */
    override fun log(format: String, vararg arguments: Any) {
        this.logger.trace(format, *arguments)
    }

    override fun isEnabled(): Boolean {
        return this.logger.isTraceEnabled
    }

}
