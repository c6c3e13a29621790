/*
 * Guice bindings for three singleton Jackson ObjectMappers: an unnamed JSON mapper, a named YAML
 * mapper for configuration, and a named MessagePack mapper. All three register a KotlinModule plus
 * any custom modules passed to the constructor. Only the YAML mapper adds a deserializer that
 * sends File properties through FilePathResolver. Each mapper is built once per injector because
 * of @Singleton, so changing a setting here affects every consumer of that binding. Only the JSON
 * mapper drops null properties and ignores unknown fields.
 */
package com.aerospike.connect.serde

import com.aerospike.connect.io.FilePathResolver
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import java.io.File
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import org.msgpack.jackson.dataformat.MessagePackFactory

/**
 * A Guice module for JSON serialization.
 *
 * Provides configured JSON, YAML and MessagePack object mappers.
 */
class SerdeGuiceModule(private var customJsonModules: Set<Module> = emptySet()) : AbstractModule() {
    /**
     * Rebuilt on every access, so each mapper gets its own KotlinModule instance and a fresh
     * mutable set it may extend without touching customJsonModules.
     */
    private val jsonModules: Set<Module>
        get() {
            val modules = mutableSetOf<Module>(KotlinModule())
            modules.addAll(customJsonModules)
            return modules
        }

    /**
     * Unqualified binding: injecting ObjectMapper with no name yields this JSON mapper.
     */
    @Provides
    @Singleton
    private fun getObjectMapper() = ObjectMapper().apply {
        for (module in jsonModules) {
            registerModule(module)
        }

        // Don't close output targets after writing.
        @Suppress("DEPRECATION")
        factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)

        // Don't serialize properties with null values
        setSerializationInclusion(JsonInclude.Include.NON_NULL)

        // Ignore unknown properties on incoming data
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        // Fail on unknown derived types
        configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, true)

        // Date serialization. ISO-8601 by default
        disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)

        // Enum representation
        enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
    }

    /**
     * Builds the YAML module set from a KotlinModule, then every JSON module, then a SimpleModule
     * mapping java.io.File to FileResolvingDeserializer. As a result, any File-typed property in
     * YAML config is resolved through the given resolver instead of being taken as a raw path.
     */
    private fun getYamlConfigModules(filePathResolver: FilePathResolver): Set<Module> {
        val modules = mutableSetOf<Module>(KotlinModule())
        modules.addAll(jsonModules)
        val fileResolvingModule = SimpleModule()
        fileResolvingModule.addDeserializer(File::class.java, FileResolvingDeserializer(filePathResolver))
        modules.add(fileResolvingModule)
        return modules
    }

    @Provides
    @Named(YAML_CONFIG_OBJECT_MAPPER)
    @Singleton
    @Inject
    private fun getYamlConfigObjectMapper(
        filePathResolver: FilePathResolver
    ) = ObjectMapper(YAMLFactory()).apply {
            for (module in getYamlConfigModules(filePathResolver)) {
                registerModule(module)
            }

            @Suppress("DEPRECATION")
            factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)

            // Unlike the JSON mapper, this one keeps Jackson's default null inclusion and fails on
            // unknown properties, so an unrecognised config key is rejected rather than silently
            // dropped.
            disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
            enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)

            disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
            enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
        }

    /**
     * Shares the JSON module set but none of the JSON mapper's inclusion, unknown-property, date
     * or enum settings, so those follow Jackson defaults here.
     */
    @Provides
    @Named(MESSAGE_PACK_OBJECT_MAPPER)
    @Singleton
    @Inject
    private fun getMessagePackObjectMapper() = ObjectMapper(MessagePackFactory()).apply {
        @Suppress("DEPRECATION")
        factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)

        for (module in jsonModules) {
            registerModule(module)
        }
    }

    companion object {
        const val YAML_CONFIG_OBJECT_MAPPER =
            "com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper"

        const val MESSAGE_PACK_OBJECT_MAPPER =
            "com.aerospike.connect.serde.SerdeGuiceModule.messagePackMapper"
    }
}
