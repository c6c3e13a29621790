/*
 * Forwards log calls to the wrapped SLF4J logger at ERROR, and reports enablement from its ERROR
 * setting.
 */
package com.aerospike.connect.metrics

import org.slf4j.Logger

internal class ErrorLoggerProxy(logger: Logger) : LoggerProxy(logger) {

    override fun log(format: String, vararg arguments: Any) {
        this.logger.error(format, *arguments)
    }

    override fun isEnabled(): Boolean {
           return this.logger.isErrorEnabled
    }

}
