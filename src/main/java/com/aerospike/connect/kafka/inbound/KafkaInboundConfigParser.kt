package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.aerospike.connect.serde.SerdeGuiceModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Key
import com.google.inject.name.Names
import java.io.File

/**
 * Reusable parsing helpers for [KafkaInboundConfig].
 */
interface KafkaInboundConfigParser {

    /**
     * Reads the working directory and config YAML from [taskProps], then parses and validates
     * the resulting [KafkaInboundConfig].
     */
    fun parseKafkaInboundConfig(taskProps: Map<String, String>): KafkaInboundConfig {
        // Both properties are required; a missing one fails with an exception before any parsing
        // starts.
        val configYaml = TaskProps.getConfigYaml(taskProps)
            ?: throw Exception("config yaml property missing in config props")
        val workingDirectory = TaskProps.getWorkingDirectory(taskProps)
            ?: throw Exception("working directory property missing in config props")
        return parseKafkaInboundConfig(workingDirectory, configYaml)
    }

    /**
     * Parses and validates a [KafkaInboundConfig] from the given YAML [configYaml], using
     * [workingDir] to resolve any relative file paths in the config.
     */
    fun parseKafkaInboundConfig(workingDir: String, configYaml: String): KafkaInboundConfig {
        val configInjector = Guice.createInjector(
            SerdeGuiceModule(),
            object : AbstractModule() {
                override fun configure() {
                    // Resolved to an absolute path once here, so relative file paths in the config
                    // do not depend on the process's current directory.
                    val workingDirPath = File(workingDir).absolutePath
                    // The name must match the qualifier the file path resolver is injected with,
                    // or the working directory binding is not found.
                    bind(String::class.java)
                        .annotatedWith(
                            Names.named("com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory")
                        ).toInstance(workingDirPath)
                }
            }
        )
        // Uses the named YAML mapper from the serde module rather than a plain ObjectMapper, so
        // the config is read with that module's settings.
        val yamlParser = configInjector
            .getInstance(
                Key.get(
                    ObjectMapper::class.java,
                    Names.named(SerdeGuiceModule.YAML_CONFIG_OBJECT_MAPPER)
                )
            )
        val kafkaInboundConfig = yamlParser.readValue(configYaml, KafkaInboundConfig::class.java)
        // Validation runs after deserialization so a malformed but parseable config is rejected
        // before it is returned.
        kafkaInboundConfig.validate()
        return kafkaInboundConfig
    }
}
