/*
 * Implements a Kafka Connect sink connector that, on start, reads the YAML file named by the
 * "config-file" property and validates it before any tasks are created. Validation parses the
 * YAML, requires the feature key to enable the Kafka connector feature, and checks that every
 * subscribed topic appears in the parsed config. Once validation succeeds, the raw YAML and the
 * config file's directory are kept and copied into every task's properties. start must complete
 * before taskConfigs, because both late-initialised fields are assigned only there.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.feature.FeatureKey
import com.aerospike.connect.io.assertReadable
import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import java.io.File
import java.nio.charset.Charset
import java.util.Properties
import org.apache.commons.io.FileUtils
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.connect.connector.Task
import org.apache.kafka.connect.sink.SinkConnector
import org.slf4j.LoggerFactory

class AerospikeSinkConnector : SinkConnector(), KafkaInboundConfigParser {
    companion object {
        /**
         * Loaded once, on first access, from a classpath properties resource; the cast throws if
         * the "version" key is absent.
         */
        val version: String by lazy {
            val props = Properties()
            AerospikeSinkConnector::class.java.getResourceAsStream("/aerospike-kafka-inbound-version.properties").use { props.load(it) }
            props["version"] as String
        }
        private const val CONFIG_FILE = "config-file"
        private const val KAFKA_FEATURE = "mesg-kafka-connector"
        private val log = LoggerFactory.getLogger(AerospikeSinkConnector::class.java)
    }

    override fun config(): ConfigDef {
        return ConfigDef().define(
            CONFIG_FILE, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH,
            "The path of the Aerospike Sink Connector config file."
        )
    }

    private lateinit var configYaml: String
    private lateinit var configWorkingDir: String

    override fun start(props: Map<String, String>) {
        // The let block ends in an assignment, so it yields Unit and the elvis throw fires only
        // when the property itself is missing.
        props[CONFIG_FILE]?.let {
            val configFile = File(it)
            assertReadable(configFile, "cannot read config file $it")
            configYaml = FileUtils.readFileToString(configFile, Charset.defaultCharset())

            // The absolute directory that contains the config file is passed to the parser along
            // with the YAML text.
            val kafkaInboundConfig = parseKafkaInboundConfig(configFile.absoluteFile.parentFile.absolutePath, configYaml)

            val featureKey = FeatureKey(kafkaInboundConfig.featureKeyFile)
            if (!featureKey.featureEnabled(KAFKA_FEATURE)) {
                throw Exception("feature $KAFKA_FEATURE not enabled in ${featureKey.path}")
            }
            checkAllTopicsConfigured(kafkaInboundConfig, props["topics"])

            // Assigned only after every check above has passed, so a failed start leaves this
            // field uninitialised.
            configWorkingDir = configFile.absoluteFile.parentFile.absolutePath
        } ?: throw Exception("missing config $CONFIG_FILE")
    }

    private fun checkAllTopicsConfigured(config: KafkaInboundConfig, topicsProps: String?) {
        // When no "topics" property is supplied, the check is skipped entirely.
        topicsProps ?: return
        // Example: "a, b" splits into "a" and " b", and each is trimmed to "a" and "b". The first
        // name missing from config.topics throws.
        topicsProps.split(",").forEach { topic ->
            val topicTrimmed = topic.trim()
            if (topicTrimmed !in config.topics) {
                throw Exception("topic $topicTrimmed not present in config file")
            }
        }
    }

    override fun stop() {
        log.info("stopping connector")
    }

    override fun taskClass(): Class<out Task> {
        return AerospikeSinkTask::class.java
    }

    override fun taskConfigs(maxTasks: Int): List<Map<String, String>> {
        val configs = mutableListOf<Map<String, String>>()
        // Creates exactly maxTasks identical property maps; if maxTasks is 0, the list is empty.
        repeat(maxTasks) {
            configs.add(TaskProps.newProps(configYaml, configWorkingDir))
        }
        return configs
    }

    override fun version(): String {
        return version
    }
}
