/*
 * Forwards log calls to the wrapped SLF4J logger at INFO, and reports enablement from its INFO
 * setting.
 */
package com.aerospike.connect.metrics

import org.slf4j.Logger

internal class InfoLoggerProxy(logger: Logger) : LoggerProxy(logger) {

    override fun log(format: String, vararg arguments: Any) {
        this.logger.info(format, *arguments)
    }

    override fun isEnabled(): Boolean {
        return this.logger.isInfoEnabled
    }

}
