/*
 * Guice module for the Kafka inbound connector. configure installs the shared inbound bindings and
 * an Aerospike client module, and the providers expose the config held by this module. A child
 * injector is built for each configured topic; it inherits the parent's bindings and adds that
 * topic's transform class, transform config, name and topic config.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.InboundMessageTransform
import com.aerospike.connect.inbound.InboundModule
import com.aerospike.connect.inbound.model.InboundMessageTransformConfig
import com.aerospike.connect.inject.AerospikeGuiceModule
import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.aerospike.connect.kafka.inbound.config.KafkaTopicConfig
import com.google.inject.AbstractModule
import com.google.inject.Injector
import com.google.inject.Provides
import com.google.inject.name.Names
import javax.inject.Inject
import javax.inject.Singleton

class KafkaInboundModule(
    private val kafkaInboundConfig: KafkaInboundConfig
) : AbstractModule() {

    /**
     * The Aerospike module gets the config's client section and the sink task's caller-thread
     * count.
     */
    override fun configure() {
        install(InboundModule())
        install(
            AerospikeGuiceModule(
                kafkaInboundConfig.aerospikeClient,
                AerospikeSinkTask.CALLER_THREADS
            )
        )
    }

    /**
     * Built once. Each topic key is kept and its config is replaced by a child injector, so topics
     * orders and users yield two injectors, each resolving InboundMessageTransform to its own
     * class. Guice rejects a child binding for a key the parent already binds.
     */
    @Inject
    @Provides
    @Singleton
    private fun getTopicWiseInjectors(parentInjector: Injector): Map<String, Injector> {
        return kafkaInboundConfig.topics.mapValues { (topic, config) ->
            parentInjector.createChildInjector(object : AbstractModule() {
                override fun configure() {
                    bind(InboundMessageTransformConfig::class.java)
                        .toInstance(config.inboundMessageTransformConfig)

                    bind(InboundMessageTransform::class.java)
                        .to(config.inboundMessageTransformConfig.inboundMessageTransformClass)

                    // Per-topic code can inject the topic as a String under this name; the literal
                    // must match the name at the injection point.
                    bind(String::class.java)
                        .annotatedWith(Names.named("com.aerospike.connect.inbound.Constants.TOPIC_NAME_GUICE_ANNOTATION"))
                        .toInstance(topic)

                    bind(KafkaTopicConfig::class.java)
                        .toInstance(config)
                }
            })
        }
    }

    /**
     * Returns the constructor's object, so every injection shares it.
     */
    @Provides
    @Singleton
    private fun getKafkaInboundConfig(): KafkaInboundConfig {
        return kafkaInboundConfig
    }

    /**
     * The same client section configure passes to AerospikeGuiceModule.
     */
    @Provides
    @Singleton
    private fun getAerospikeClientConfig(): AerospikeClientConfig {
        return kafkaInboundConfig.aerospikeClient
    }
}
