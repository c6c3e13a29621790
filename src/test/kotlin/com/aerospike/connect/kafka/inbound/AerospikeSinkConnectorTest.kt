/*
 * Checks AerospikeSinkConnector.start with a config built from the README's yaml example. That
 * config passes parsing and reaches the feature key check, where an empty features.conf refuses it
 * with the key file's absolute path in the message. A missing config-file property or an
 * unreadable path fails earlier. The connector's declared config key, task class and version are
 * also checked.
 */
package com.aerospike.connect.kafka.inbound

import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class AerospikeSinkConnectorTest {
    private fun refusal(props: Map<String, String>) =
        assertFailsWith<Exception> { AerospikeSinkConnector().start(props) }.message

    @Test
    fun `start with a valid config is refused at the feature key check`() {
        val dir = Files.createTempDirectory("connector").toFile()
        File(dir, "features.conf").writeText("")
        val configFile = File(dir, "connector.yml")
        // The text between the README's first yaml fence and the next closing fence becomes the
        // connector's config file.
        configFile.writeText(File("README.md").readText().substringAfter("```yaml\n").substringBefore("```"))
        assertEquals(
            "feature mesg-kafka-connector not enabled in ${File(dir, "features.conf").absolutePath}",
            refusal(mapOf("config-file" to configFile.path)),
        )

        val connector = AerospikeSinkConnector()
        assertTrue("config-file" in connector.config().names())
        assertEquals(AerospikeSinkTask::class.java, connector.taskClass())
        assertEquals(Version.getVersion(), connector.version())
        // The version must start with two dot-separated numbers; the version itself is passed as
        // the failure message.
        assertTrue(Regex("\\d+\\.\\d+.*").matches(connector.version()), connector.version())
    }

    @Test
    fun `start without a readable config file is refused`() {
        assertEquals("missing config config-file", refusal(emptyMap()))
        assertEquals("cannot read config file /nonexistent/c.yml", refusal(mapOf("config-file" to "/nonexistent/c.yml")))
    }
}
