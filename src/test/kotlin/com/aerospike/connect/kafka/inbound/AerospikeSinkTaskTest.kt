package com.aerospike.connect.kafka.inbound

import com.aerospike.client.AerospikeClient
import com.aerospike.client.Host
import com.aerospike.client.Key
import com.aerospike.client.Value
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.data.Schema
import org.apache.kafka.connect.data.SchemaBuilder
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.errors.ConnectException
import org.apache.kafka.connect.sink.SinkRecord
import org.junit.jupiter.api.Test

class AerospikeSinkTaskTest {
    /** The README's example config. */
    private val config = File("README.md").readText().substringAfter("```yaml\n").substringBefore("```")

    /**
     * The yaml names features.conf relative to the working directory, so it resolves to the file
     * written into this temp directory.
     */
    private fun startTask(yaml: String = config): AerospikeSinkTask {
        val dir = Files.createTempDirectory("sink").toFile()
        File(dir, "features.conf").writeText("")
        return AerospikeSinkTask().also { it.start(TaskProps.newProps(yaml, dir.path)) }
    }

    /**
     * Hands all records to a single put and then stops the task, so a failure from either put or
     * stop reaches the caller.
     */
    private fun sink(yaml: String, vararg records: SinkRecord) = startTask(yaml).run { put(records.toList()); stop() }

    /**
     * Builds a config with flow-style aerospike seeds and each topic entry indented two spaces
     * under topics.
     */
    private fun yaml(vararg topics: String) = "feature-key-file: features.conf\n" +
        "aerospike: {seeds: [{host: 127.0.0.1, port: 3000}]}\ntopics:\n" + topics.joinToString("") { "  $it\n" }

    /** A topic writing to namespace sink and a set named after it, all value fields as bins. */
    private fun topic(
        name: String,
        settings: String = "",
        bins: String = "bins: {type: multi-bins, all-value-fields: true}",
        mapping: String = "namespace: {mode: static, value: sink}, set: {mode: static, value: $name}, " +
            "key-field: {source: key}, $bins",
    ) = "$name: {invalid-record: ignore, mapping: {$mapping}$settings}"

    /**
     * Produces a custom-message-transform entry naming a class in this package. more adds further
     * keys, such as params, inside the same braces.
     */
    private fun transform(name: String, more: String = "") =
        ", custom-message-transform: {class: com.aerospike.connect.kafka.inbound.$name$more}"

    /**
     * Records carry no schemas, so keys and values go in as plain Kotlin values.
     */
    private fun rec(topic: String, key: Any?, value: Any?, offset: Long = 0, partition: Int = 0) =
        SinkRecord(topic, partition, null, key, null, value, offset)

    /**
     * Opens a new client for each read. A missing record reads as null, which the tests use to
     * assert deletes and skips.
     */
    private fun read(set: String, userKey: Any, namespace: String = "sink") =
        AerospikeClient(null, Host("127.0.0.1", null, 3000))[null, Key(namespace, set, Value.get(userKey))]

    @Test
    fun `writes struct and map values and deletes`() {
        val schema = SchemaBuilder.struct().field("name", Schema.STRING_SCHEMA).field("age", Schema.INT32_SCHEMA).build()
        val task = startTask()
        task.put(listOf(
            SinkRecord("users", 0, Schema.STRING_SCHEMA, "alice", schema, Struct(schema).put("name", "Alice").put("age", 30), 0),
            SinkRecord("users", 0, null, "bob", null, mapOf("name" to "Bob"), 1),
        ))
        task.stop()
        // The README mapping writes field name to bin full-name in namespace test, and Int 30
        // reads back as Long 30.
        assertEquals(mapOf("full-name" to "Alice", "age" to 30L), read("users", "alice", "test")!!.bins)
        assertEquals(mapOf("full-name" to "Bob"), read("users", "bob", "test")!!.bins)
        // The README's static ttl of 7d appears as 7 * 86400 = 604800 in the record's expiration.
        assertEquals(7 * 86400, read("users", "alice", "test")!!.expiration)

        val deleting = startTask()
        // A null value on topic users-deleted removes the record stored under bob in set users.
        deleting.put(listOf(SinkRecord("users-deleted", 0, null, "bob", null, null, 0)))
        deleting.stop()
        assertNull(read("users", "bob", "test"))
    }

    @Test
    fun `takes namespace, set, user key, ttl and a single bin from value fields, explicit bins win`() {
        // Builds a dynamic mapping that reads the named field from the record value.
        fun field(name: String) = "{mode: dynamic, source: value-field, field-name: $name}"
        sink(
            yaml(
                topic("dyn", mapping = "namespace: ${field("ns")}, set: ${field("set")}, ttl: ${field("ttl")}, " +
                    "key-field: {source: value-field, field-name: id}, " +
                    "bins: {type: single-bin, source: value-field, field-name: v}"),
                topic("win", bins = "bins: {type: multi-bins, all-value-fields: true, " +
                    "map: {b: {source: value-field, field-name: a}}}"),
            ),
            rec("dyn", null, mapOf("ns" to "dyn-ns", "set" to "dyn-set", "id" to 7, "ttl" to 100, "v" to "x")),
            rec("win", "w", mapOf("a" to 1, "b" to 2, "c" to 3)),
        )
        // Namespace, set and user key all come from the value: namespace dyn-ns, set dyn-set, key
        // 7.
        val dyn = read("dyn-set", 7, "dyn-ns")!!
        // A single-bin mapping writes to the bin with the empty name, and ttl 100 from the value
        // becomes the expiration.
        assertEquals(mapOf("" to "x"), dyn.bins)
        assertEquals(100, dyn.expiration)
        // The explicit map b from field a overrides the all-value-fields copy of b, so b holds 1,
        // not 2. No bin a is stored, while c is copied.
        assertEquals(mapOf("b" to 1L, "c" to 3L), read("win", "w")!!.bins)
    }

    @Test
    fun `honours record-exists-action, a failed write fails the task even with invalid-record ignore`() {
        val yaml = yaml(
            topic("rep", ", aerospike-operation: {type: write, record-exists-action: REPLACE}"),
            topic("cre", ", aerospike-operation: {type: write, record-exists-action: CREATE_ONLY}"),
        )
        // The first run creates both records under key k.
        sink(yaml, rec("rep", "k", mapOf("a" to 1, "b" to 2)), rec("cre", "k", mapOf("a" to 1)))
        assertFailsWith<ConnectException> {
            // In the second run, REPLACE drops bin b and leaves a = 3. CREATE_ONLY on the existing
            // key fails the write, and that failure surfaces as ConnectException despite
            // invalid-record: ignore.
            sink(yaml, rec("rep", "k", mapOf("a" to 3)), rec("cre", "k", mapOf("a" to 2)))
        }
        assertEquals(mapOf("a" to 3L), read("rep", "k")!!.bins)
        // The CREATE_ONLY record keeps its first value.
        assertEquals(mapOf("a" to 1L), read("cre", "k")!!.bins)
    }

    @Test
    fun `invalid records are skipped with ignore and fail the task with kill-task`() {
        // The kill topic is identical to ign except that its policy is kill-task.
        val yaml = yaml(topic("ign"), topic("kill").replace("ignore", "kill-task"))
        val schema = SchemaBuilder.struct().field("a", Schema.INT32_SCHEMA).build()
        val ignoring = startTask(yaml)
        // A double user key fails conversion; a struct missing its field fails parsing.
        ignoring.put(listOf(rec("ign", 1.5, mapOf("a" to 1)), SinkRecord("ign", 0, null, "s", schema, Struct(schema), 1)))
        // After two invalid records, the ignoring task still accepts and writes later records.
        ignoring.put(listOf(rec("ign", "ok", mapOf("a" to 2), 2)))
        ignoring.stop()
        assertEquals(mapOf("a" to 2L), read("ign", "ok")!!.bins)

        val killed = startTask(yaml)
        killed.put(listOf(rec("kill", 1.5, mapOf("a" to 1))))
        // The kill-task failure is awaited by polling preCommit up to 200 times, 10 ms apart,
        // which is about 2 seconds.
        assertFailsWith<ConnectException> { repeat(200) { killed.preCommit(mutableMapOf()); Thread.sleep(10) } }
        // Once the task is killed, later puts and stop also throw, and nothing from the later put
        // is stored.
        assertFailsWith<ConnectException> { killed.put(listOf(rec("kill", "later", mapOf("a" to 1), 1))) }
        assertFailsWith<ConnectException> { killed.stop() }
        assertNull(read("kill", "later"))
    }

    @Test
    fun `custom SinkRecord transform skips, operates, and writes composites only if unsafe-composite`() {
        // ops passes step 5 and sets unsafe-composite true, with kill-task. safe and safe-kill use
        // the transform with no params and no unsafe-composite.
        val yaml = yaml(
            topic("ops", transform("SinkRecordTransform", ", params: {step: 5}, unsafe-composite: true"))
                .replace("ignore", "kill-task"),
            topic("safe", transform("SinkRecordTransform")),
            topic("safe-kill", transform("SinkRecordTransform")).replace("ignore", "kill-task"),
        )
        // On ops, key skip writes nothing, key n is operated on twice, and key both writes both-1
        // and both-2. On safe, the composite is not written, and the ignore policy lets the run
        // finish.
        sink(yaml, rec("ops", "skip", "x"), rec("ops", "n", "x"), rec("ops", "n", "x", 1), rec("ops", "both", null, 2),
            rec("safe", "both", null))
        assertNull(read("ops", "skip"))
        // Two operations on n add 5 each, giving 10, and tag holds the value x.
        assertEquals(mapOf("n" to 10L, "tag" to "x"), read("ops", "n")!!.bins)
        assertEquals(mapOf("v" to 1L), read("ops", "both-2")!!.bins)
        assertNull(read("safe", "both-1"))
        // With kill-task, the refused composite fails the task and nothing is written.
        assertFailsWith<ConnectException> { sink(yaml, rec("safe-kill", "both", null)) }
        assertNull(read("safe-kill", "both-1"))
    }

    @Test
    fun `custom InboundMessage transform gets the key and mapped fields and reads the store`() {
        val yaml = yaml(topic("reading", transform("ReadingTransform")))
        sink(yaml, rec("reading", "r", mapOf("v" to 1)))
        sink(yaml, rec("reading", "r", mapOf("v" to 2)))
        // ReadingTransform copies bin v of the stored record into bin old, so the second write
        // leaves v 2 and old 1.
        assertEquals(mapOf("v" to 2L, "old" to 1L), read("reading", "r")!!.bins)
    }

    @Test
    fun `preCommit holds each partition back to its lowest record in process`() {
        // SinkRecordTransform drives this test: key block waits on the shared latch and key skip
        // returns at once.
        val task = startTask(yaml(topic("offs", transform("SinkRecordTransform"))))
        val (p0, p1, p2) = (0..2).map { TopicPartition("offs", it) }
        // given holds the offsets passed in: 9, 4 and 7 for partitions 0, 1 and 2.
        val given = mutableMapOf(p0 to OffsetAndMetadata(9), p1 to OffsetAndMetadata(4), p2 to OffsetAndMetadata(7))
        try {
            // Both caller threads block on the first two, so the third waits in process too.
            task.put(listOf(rec("offs", "block", null, 6), rec("offs", "block", null, 5),
                rec("offs", "skip", null, 3, partition = 1)))
            // Partition 0 is held to 5, its lowest offset still in process, and partition 1 is
            // held to 3, the offset of its waiting skip record. Partition 2 has nothing in process
            // and keeps 7.
            assertEquals(mapOf(p0 to 5L, p1 to 3L, p2 to 7L), task.preCommit(given).mapValues { it.value.offset() })
        } finally {
            // Opening the latch in finally frees the blocked transforms even if the assertion
            // fails. The latch lives in the companion and stays open, so later block keys no
            // longer wait.
            SinkRecordTransform.latch.countDown()
        }
        task.stop()
        // With nothing left in process, preCommit returns the offsets it is given.
        assertEquals(given, task.preCommit(given))
    }
}
