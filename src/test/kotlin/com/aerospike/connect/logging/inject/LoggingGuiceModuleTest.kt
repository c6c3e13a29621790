/*
 * Creating an injector with LoggingGuiceModule sets levels on the shared logback context, and
 * configured levels win over the second argument's defaults. Here t4.a gets DEBUG rather than
 * ERROR, and t4.b keeps its default INFO.
 */
package com.aerospike.connect.logging.inject

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import com.aerospike.connect.logging.LoggingConfig
import com.google.inject.Guice
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

class LoggingGuiceModuleTest {
    @Test
    fun `sets configured levels over the custom defaults`() {
        Guice.createInjector(
            LoggingGuiceModule(LoggingConfig(mapOf("t4.a" to "debug")), mapOf("t4.a" to "error", "t4.b" to "info"))
        )
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        assertEquals(Level.DEBUG, context.getLogger("t4.a").level)
        assertEquals(Level.INFO, context.getLogger("t4.b").level)
    }
}
