/*
 * Forwards log calls to the wrapped SLF4J logger at DEBUG, and reports enablement from its DEBUG
 * setting.
 */
package com.aerospike.connect.metrics

import org.slf4j.Logger

internal class DebugLoggerProxy(logger: Logger) : LoggerProxy(logger) {

    override fun log(format: String, vararg arguments: Any) {
        this.logger.debug(format, *arguments)
    }

    override fun isEnabled(): Boolean {
        return this.logger.isDebugEnabled
    }

}
