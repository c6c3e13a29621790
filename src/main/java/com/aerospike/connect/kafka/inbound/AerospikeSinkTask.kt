/*
 * A Kafka Connect sink task that turns each SinkRecord into a database operation and runs it
 * asynchronously. start builds an injector from the parsed config and takes a per-topic injector
 * map, plus the shared service, registries and ticker. put registers each record as in process and
 * launches a coroutine. process executes the transform's operation, records any error, and then
 * unregisters the record. preCommit holds offsets back to the lowest unfinished record, and the
 * first failure that is not ignored is rethrown by the next put, preCommit or stop.
 */
package com.aerospike.connect.kafka.inbound

import ch.qos.logback.classic.Level
import com.aerospike.connect.inbound.InboundMessageTransform
import com.aerospike.connect.inbound.InboundMessageTransformValidator
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.inbound.exception.InvalidAerospikeRecordOperationException
import com.aerospike.connect.inbound.exception.SkipMessageException
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.operation.AerospikeCompositeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.kafka.inbound.config.InvalidRecordError
import com.aerospike.connect.kafka.inbound.config.KafkaTopicConfig
import com.aerospike.connect.kafka.inbound.converter.KafkaRecord
import com.aerospike.connect.kafka.inbound.converter.KafkaRecordFieldExtractor
import com.aerospike.connect.kafka.inbound.converter.ParsingException
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.util.Types
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.errors.ConnectException
import org.apache.kafka.connect.sink.SinkRecord
import org.apache.kafka.connect.sink.SinkTask

/**
 * Runs each record through its topic's transform and executes the resulting operation, on the
 * caller threads that the async client's event loop selector is sized for.
 */
class AerospikeSinkTask : SinkTask(), KafkaInboundConfigParser {
    private lateinit var topicInjectors: Map<String, Injector>
    private lateinit var aerospikeService: AerospikeService
    private lateinit var errorRegistry: ErrorRegistry
    private lateinit var metricRegistry: AerospikeMetricRegistry
    private lateinit var ticker: Ticker

    /**
     * Records launched but not yet finished, keyed by partition so that preCommit can hold back
     * offsets.
     */
    private val inProcessRecords = InProcessRecords()
    private val dispatcher = Executors.newFixedThreadPool(CALLER_THREADS).asCoroutineDispatcher()
    /**
     * SupervisorJob stops one failed job from cancelling the others.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Live jobs, so that stop can wait for them. The set is concurrent because jobs remove
     * themselves from pool threads.
     */
    private val jobs: MutableSet<Job> = ConcurrentHashMap.newKeySet()

    /** The first failure that fails the task; thrown from the next put, preCommit or stop. */
    @Volatile
    private var failure: Throwable? = null

    override fun version(): String = Version.getVersion()

    override fun start(props: Map<String, String>) {
        val config = parseKafkaInboundConfig(props)
        val injector = Guice.createInjector(KafkaInboundModule(config), MetricsGuiceModule())
        // Types.mapOf gives an untyped Key, so the looked-up map binding needs an unchecked cast.
        @Suppress("UNCHECKED_CAST")
        topicInjectors = injector.getInstance(
            Key.get(Types.mapOf(String::class.java, Injector::class.java))
        ) as Map<String, Injector>
        aerospikeService = injector.getInstance(AerospikeService::class.java)
        errorRegistry = injector.getInstance(ErrorRegistry::class.java)
        metricRegistry = injector.getInstance(AerospikeMetricRegistry::class.java)
        ticker = injector.getInstance(Ticker::class.java)
    }

    override fun put(records: Collection<SinkRecord>) {
        // Once an earlier record has failed the task, the whole batch is refused.
        throwIfFailed()
        for (record in records) {
            // getValue throws for a topic that has no injector.
            val topicInjector = topicInjectors.getValue(record.topic())
            // Added before launch, so preCommit cannot miss a record whose job has not started
            // yet. runBlocking is used only because add suspends.
            runBlocking { inProcessRecords.add(record) }
            val job = scope.launch { process(record, topicInjector) }
            jobs.add(job)
            // This is registered after add, and invokeOnCompletion fires at once for a job that
            // has already finished, so an early finisher is still removed.
            job.invokeOnCompletion { jobs.remove(job) }
        }
    }

    private suspend fun process(record: SinkRecord, topicInjector: Injector) {
        val topicConfig = topicInjector.getInstance(KafkaTopicConfig::class.java)
        try {
            aerospikeService.execute(transform(record, topicInjector, topicConfig))
            metricRegistry.counter(RECORDS_WRITTEN, Level.INFO).inc()
        } catch (e: SkipMessageException) {
            InboundMessageTransformValidator.skipRecordOperationLogger.debug { "skipped record $record" }
        } catch (e: Exception) {
            errorRegistry.record(e)
            // Only parsing, conversion and invalid-operation errors count as invalid records.
            val invalidRecord = e is ParsingException || e is ConvertToAerospikeException ||
                e is InvalidAerospikeRecordOperationException
            // For example, a ParsingException on a topic set to IGNORE is logged and dropped. The
            // same error under another setting, or any other exception, fails the task.
            if (invalidRecord && topicConfig.invalidRecordError == InvalidRecordError.IGNORE) {
                log.warn(e) { "ignoring invalid record $record" }
            } else {
                log.error(e) { "failed to write record $record" }
                // Only the first failure is kept; later ones are logged.
                if (failure == null) failure = e
            }
        } finally {
            // In finally, so a finished record leaves the in-process set and preCommit can move
            // past it.
            inProcessRecords.remove(record)
        }
    }

    /**
     * A transform typed on InboundMessage gets the record's key and mapped fields beside it; any
     * other gets the SinkRecord itself.
     */
    private fun transform(
        record: SinkRecord,
        topicInjector: Injector,
        topicConfig: KafkaTopicConfig,
    ): AerospikeRecordOperation {
        val transformConfig = topicConfig.inboundMessageTransformConfig
        @Suppress("UNCHECKED_CAST")
        val transform = topicInjector.getInstance(InboundMessageTransform::class.java)
            as InboundMessageTransform<Any>
        // Index 0 is the type argument that the transform class gives InboundMessageTransform.
        val messageType = InboundMessageTransformValidator.getTypes(
            transformConfig.inboundMessageTransformClass, InboundMessageTransform::class.java
        )[0]
        // Any other message type takes the else branch and gets the raw SinkRecord.
        val message = if (messageType is ParameterizedType && messageType.rawType == InboundMessage::class.java) {
            val kafkaRecord = KafkaRecord.checkAndConvert(record)
            val fields = topicInjector.getInstance(KafkaRecordFieldExtractor::class.java)
                .extractFields(topicConfig.mapping, kafkaRecord)
            InboundMessage(kafkaRecord.key, fields, record)
        } else {
            record
        }
        val operation = transform.transform(message)
        // A composite runs as separate steps that are not atomic, so it is refused unless the
        // topic sets unsafe-composite. The refusal counts as an invalid record.
        if (operation is AerospikeCompositeRecordOperation && !transformConfig.unsafeComposite) {
            throw InvalidAerospikeRecordOperationException(
                "composite operation not allowed for topic ${record.topic()}, set unsafe-composite"
            )
        }
        return operation
    }

    /** A partition with records still in process commits its lowest in-process offset. */
    override fun preCommit(
        currentOffsets: MutableMap<TopicPartition, OffsetAndMetadata>
    ): MutableMap<TopicPartition, OffsetAndMetadata> {
        throwIfFailed()
        // For example, with offsets 7 and 9 in process on p0, p0 commits 7 even when Kafka reports
        // 12. Partitions with nothing in process keep Kafka's offset.
        val lowestOffsets = runBlocking { inProcessRecords.getAllLowestOffsets() }
        return currentOffsets.mapValuesTo(mutableMapOf()) { (topicPartition, offset) ->
            lowestOffsets[topicPartition]?.let { OffsetAndMetadata(it) } ?: offset
        }
    }

    override fun stop() {
        // A copy is taken because jobs remove themselves as they finish. Waiting first lets every
        // write end before the client closes.
        runBlocking { jobs.toList().joinAll() }
        // ticker is set last in start, so this shows that start completed and the service exists.
        if (::ticker.isInitialized) {
            ticker.stop()
            aerospikeService.close()
        }
        dispatcher.close()
        // Thrown last, so cleanup still runs when the task has failed.
        throwIfFailed()
    }

    private fun throwIfFailed() {
        failure?.let { throw ConnectException("task failed - ${it.message}", it) }
    }

    companion object {
        /** Threads that call the async client; AerospikeGuiceModule sizes the selector for them. */
        internal const val CALLER_THREADS = 2
        /**
         * Incremented once for each operation executed without an exception.
         */
        private const val RECORDS_WRITTEN = "records-written"
        private val log = KotlinLogging.logger {}
    }
}
