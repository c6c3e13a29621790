package com.aerospike.connect.kafka.inbound

import com.aerospike.client.AerospikeClient
import com.aerospike.client.Host
import com.aerospike.client.Key
import com.aerospike.client.Value
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.apache.kafka.connect.data.Schema
import org.apache.kafka.connect.data.SchemaBuilder
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.sink.SinkRecord
import org.junit.jupiter.api.Test

class AerospikeSinkTaskTest {
    /** The README's example config. */
    private val config = File("README.md").readText().substringAfter("```yaml\n").substringBefore("```")

    private fun startTask(yaml: String = config): AerospikeSinkTask {
        val dir = Files.createTempDirectory("sink").toFile()
        File(dir, "features.conf").writeText("")
        return AerospikeSinkTask().also { it.start(TaskProps.newProps(yaml, dir.path)) }
    }

    private fun read(userKey: String) =
        AerospikeClient(null, Host("127.0.0.1", null, 3000))[null, Key("test", "users", Value.get(userKey))]

    @Test
    fun `writes struct and map values and deletes`() {
        val schema = SchemaBuilder.struct().field("name", Schema.STRING_SCHEMA).field("age", Schema.INT32_SCHEMA).build()
        val task = startTask()
        task.put(listOf(
            SinkRecord("users", 0, Schema.STRING_SCHEMA, "alice", schema, Struct(schema).put("name", "Alice").put("age", 30), 0),
            SinkRecord("users", 0, null, "bob", null, mapOf("name" to "Bob"), 1),
        ))
        task.stop()
        assertEquals(mapOf("full-name" to "Alice", "age" to 30L), read("alice")!!.bins)
        assertEquals(mapOf("full-name" to "Bob"), read("bob")!!.bins)

        val deleting = startTask()
        deleting.put(listOf(SinkRecord("users-deleted", 0, null, "bob", null, null, 0)))
        deleting.stop()
        assertNull(read("bob"))
    }
}
