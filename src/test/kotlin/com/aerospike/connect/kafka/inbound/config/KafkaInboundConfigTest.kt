/*
 * Parses inbound Kafka connector yaml through an anonymous KafkaInboundConfigParser, using a temp
 * directory with an empty features.conf as the working directory. It checks the topics parsed from
 * the README example and from small configs built by config(). It also checks that option names
 * parse under a Turkish default locale, and that each invalid config fails with a message naming
 * topic t and the rejected setting.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.aerospike.config.AerospikeDeleteOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransform
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.kafka.inbound.KafkaInboundConfigParser
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * A transform over String, used only to show that the parser rejects its message type with
 * Unsupported type.
 */
class StringMessageTransform : InboundMessageTransform<String> {
    override fun transform(message: String): AerospikeRecordOperation = TODO()
}

class KafkaInboundConfigTest {
    /**
     * The parser checks that the feature key file can be read, so each test instance writes an
     * empty one into its own temp directory.
     */
    private val dir = Files.createTempDirectory("config").toFile().also { File(it, "features.conf").writeText("") }
    /**
     * Single-bin mapping of the whole value, reused wherever a valid bins entry is needed.
     */
    private val bin = "bins: {type: single-bin, source: value}"

    /**
     * Builds yaml for one topic t in static namespace test, appending mapping text and optional
     * topic settings. Passing topics replaces the whole topics body.
     */
    private fun config(
        mapping: String,
        rest: String = "",
        topics: String = "t: {invalid-record: ignore, mapping: {namespace: {mode: static, value: test}, $mapping}$rest}",
    ) = "feature-key-file: features.conf\naerospike: {seeds: [{host: 127.0.0.1}]}\ntopics: {$topics}"

    /**
     * workingDir is the base against which relative paths such as feature-key-file resolve.
     */
    private fun parse(yaml: String, workingDir: String = dir.path) =
        object : KafkaInboundConfigParser {}.parseKafkaInboundConfig(workingDir, yaml)

    private fun failure(yaml: String, workingDir: String = dir.path) =
        assertFailsWith<Exception> { parse(yaml, workingDir) }.message!!

    @Test
    fun `parses the README example and dynamic single-bin mappings`() {
        val readme = parse(File("README.md").readText().substringAfter("```yaml\n").substringBefore("```"))
        // The relative feature-key-file resolves against the working directory to an absolute
        // File.
        assertEquals(File(dir, "features.conf").absoluteFile, readme.featureKeyFile)
        val users = readme.topics.getValue("users")
        assertEquals(InvalidRecordError.IGNORE, users.invalidRecordError)
        // The ttl 7d is kept as text inside a static key field.
        assertEquals(StaticKeyFieldConfig("7d"), users.mapping.ttl)
        assertEquals(
            MultiBinMappingConfig(mapOf("full-name" to FieldConfig(FieldSource.VALUE_FIELD, "name")), allValueFields = true),
            users.mapping.bins,
        )
        // The README's write operation parses as UPDATE with sendKey true.
        assertEquals(AerospikeWriteOperationConfig(RecordExistsAction.UPDATE, sendKey = true), users.aerospikeOperation)
        val deleted = readme.topics.getValue("users-deleted")
        assertEquals(InvalidRecordError.KILL_TASK, deleted.invalidRecordError)
        assertEquals(AerospikeDeleteOperationConfig(), deleted.aerospikeOperation)
        // The delete topic has no bins, matching the extra config rejection of bins with a delete
        // operation below.
        assertNull(deleted.mapping.bins)

        val dynamic = parse(config("key-field: {source: key}, set: {mode: dynamic, source: value-field, field-name: s}, $bin"))
        // The arguments are bins, key field, namespace and set in that order; no ttl is given.
        val mapping = KafkaRecordMappingConfig(
            SingleBinMappingConfig(FieldSource.VALUE), FieldConfig(FieldSource.KEY),
            StaticKeyFieldConfig("test"), DynamicKeyFieldConfig(FieldSource.VALUE_FIELD, "s"),
        )
        // Equality with a KafkaTopicConfig built only from the mapping and IGNORE shows every
        // other topic setting is at its default.
        assertEquals(KafkaTopicConfig(mapping, InvalidRecordError.IGNORE), dynamic.topics["t"])
    }

    @Test
    fun `reads source and invalid-record names under a Turkish default locale`() {
        val default = Locale.getDefault()
        // Under a Turkish locale, uppercasing i gives a dotted capital İ. Names such as
        // value-field or ignore would therefore miss their constants if parsing uppercased with
        // the default locale.
        Locale.setDefault(Locale("tr"))
        try {
            val topic = parse(config("key-field: {source: value-field, field-name: k}, $bin")).topics.getValue("t")
            assertEquals(InvalidRecordError.IGNORE, topic.invalidRecordError)
            assertEquals(FieldConfig(FieldSource.VALUE_FIELD, "k"), topic.mapping.keyField)
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun `rejects invalid configs with their messages`() {
        val key = "key-field: {source: key}"
        // Each pair is a config and a fragment that its error message must contain.
        listOf(
            config("key-field: {source: value-field}, $bin") to "invalid config for key field - missing required field field-name",
            config("$key, set: {mode: dynamic, source: value, field-name: s}, $bin") to "invalid config for set - extra field field-name=s",
            config("$key, bins: {type: multi-bins, map: {n: {source: key, field-name: x}}}") to "invalid config for bin n - extra field field-name=x",
            config("$key, bins: {type: multi-bins}") to "no bins mapped",
            config(key) to "bin configuration missing",
            config("$key, $bin", ", aerospike-operation: {type: delete}") to "extra config - bins configured with delete operation",
            config("$key, ttl: {mode: static, value: 1y}, $bin") to "invalid config for ttl - invalid ttl - 1y",
            config("$key, $bin", ", custom-message-transform: {class: ${StringMessageTransform::class.java.name}}") to "Unsupported type class java.lang.String",
        ).forEach { (yaml, expected) ->
            val message = failure(yaml)
            // Topic errors start with the topic name prefix, so only that start and the fragment
            // are matched.
            assertTrue(message.startsWith("invalid config for topic t - ") && expected in message, message)
        }
        // An empty topics section fails on its own, so its message has no topic prefix.
        assertEquals("no topics configured, topics section is empty", failure(config("", topics = "")))
        // A working directory of /nonexistent makes the feature key file unreadable.
        assertEquals("cannot read feature key file /nonexistent/features.conf", failure(config("$key, $bin"), "/nonexistent"))
    }
}
