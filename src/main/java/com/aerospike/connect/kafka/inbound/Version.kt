/*
 * Reads the connector version from a classpath properties resource once, when the companion
 * initialises, and caches it for getVersion.
 */
package com.aerospike.connect.kafka.inbound

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Properties

class Version {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(Version::class.java)
        private val version = version()

        fun getVersion(): String {
            return version
        }

        /**
         * Starts from "unknown" and only replaces it when the resource loads. Exceptions are
         * logged and other throwables are swallowed, so initialisation does not fail here. A file
         * without a version key also yields "unknown".
         */
        private fun version(): String {
            var version = "unknown"
            try {
                val props = Properties()
                Version::class.java.getResourceAsStream("/kafka-connect-aerospike-version.properties").use { props.load(it) }
                version = props.getProperty("version", version).trim()
            } catch (e: Exception) {
                log.warn("Error while loading version", e)
            } catch (t: Throwable) {
                // fall back to the default version
            }
            return version
        }
    }
}
