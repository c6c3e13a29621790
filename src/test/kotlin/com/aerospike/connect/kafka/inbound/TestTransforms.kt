package com.aerospike.connect.kafka.inbound

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Operation
import com.aerospike.client.Value
import com.aerospike.connect.inbound.AerospikeReader
import com.aerospike.connect.inbound.InboundMessageTransform
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.model.InboundMessageTransformConfig
import com.aerospike.connect.inbound.operation.AerospikeCompositeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeOperateOperation
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeSkipRecordOperation
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.apache.kafka.connect.sink.SinkRecord

/**
 * By the record's key: "skip" skips, "block" skips once [latch] opens, "both" puts both-1 and both-2
 * as a composite; any other key adds the `step` param to bin n and puts the value in bin tag.
 */
class SinkRecordTransform @Inject constructor(
    private val config: InboundMessageTransformConfig,
) : InboundMessageTransform<SinkRecord> {
    override fun transform(message: SinkRecord): AerospikeRecordOperation {
        // Records go to namespace sink, with the topic name as the set.
        fun key(userKey: Any) = Key("sink", message.topic(), Value.get(userKey))
        // "block" skips only after the latch opens or 5 s pass, so a test that never opens it
        // still finishes.
        return when (val userKey = message.key()) {
            "skip" -> AerospikeSkipRecordOperation
            "block" -> AerospikeSkipRecordOperation.also { latch.await(5, TimeUnit.SECONDS) }
            "both" -> AerospikeCompositeRecordOperation(
                listOf("both-1", "both-2").map { AerospikePutOperation(key(it), null, listOf(Bin("v", 1))) }
            )
            else -> AerospikeOperateOperation(
                key(userKey), null,
                listOf(Operation.add(Bin("n", config.params["step"])), Operation.put(Bin("tag", message.value()))),
            )
        }
    }

    /**
     * The latch is shared by every task in the JVM and cannot be reset once counted down.
     */
    companion object {
        val latch = CountDownLatch(1)
    }
}

/** Puts the mapped fields plus bin old, holding bin v of the record stored under the message key. */
class ReadingTransform @Inject constructor(
    private val reader: AerospikeReader,
) : InboundMessageTransform<InboundMessage<Any, SinkRecord>> {
    override fun transform(message: InboundMessage<Any, SinkRecord>): AerospikeRecordOperation {
        // message.key is the user key already produced by the topic's key-field mapping.
        val key = Key("sink", message.message.topic(), Value.get(message.key))
        // A null record leaves old null.
        val old = reader.getRecord(key)?.getValue("v")
        // Map plus puts old last, so it replaces any mapped field also named old.
        return AerospikePutOperation(key, null, (message.fields + ("old" to old)).map { Bin(it.key, it.value) })
    }
}
