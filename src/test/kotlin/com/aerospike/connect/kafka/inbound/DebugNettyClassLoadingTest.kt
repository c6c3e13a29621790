package com.aerospike.connect.kafka.inbound

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

class DebugNettyClassLoadingTest {
    @Test
    fun `logs stats with the native library loaded and epoll available`() {
        val logger = LoggerFactory.getLogger(DebugNettyClassLoading::class.java) as Logger
        val appender = ListAppender<ILoggingEvent>().apply { start() }
        // The level and additivity are changed only for this call and put back in finally.
        val level = logger.level
        logger.level = Level.DEBUG
        // Not additive: keeps the environment and system properties off the console.
        logger.isAdditive = false
        logger.addAppender(appender)
        try {
            DebugNettyClassLoading.logStats()
        } finally {
            // Other tests share this logger through the global logback context, so it must be
            // restored.
            logger.detachAppender(appender)
            logger.level = level
            logger.isAdditive = true
        }
        val messages = appender.list.map { it.formattedMessage }
        // The static library name is tried first and fails where only the arch-specific one is bundled.
        assertTrue(messages.any { it.matches(Regex("successfully loaded native library: netty_transport_native_epoll.*")) })
        // Messages are compared exactly, so any change to the logged wording breaks these checks.
        assertTrue("epoll available: true" in messages)
        assertTrue("EpollEventLoopGroup creation successfull" in messages)
    }
}
