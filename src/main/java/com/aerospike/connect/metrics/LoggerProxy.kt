/*
 * Lets callers log and test enablement without fixing the SLF4J level.
 */
package com.aerospike.connect.metrics

import org.slf4j.Logger

abstract class LoggerProxy(protected val logger: Logger) {

    internal abstract fun log(format: String, vararg arguments: Any)

    internal abstract fun isEnabled():Boolean

}
