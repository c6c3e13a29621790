package com.aerospike.connect.kafka.inbound

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.sink.SinkRecord
import java.util.SortedSet

/**
 * Tracks the offsets of records that are currently being processed.
 */
class InProcessRecords {

    /**
     * Offsets per partition are kept sorted so the lowest in-process offset is always first().
     */
    private val inProcessOffsets = mutableMapOf<TopicPartition, SortedSet<Long>>()
    private val mutex = Mutex()

    suspend fun add(record: SinkRecord) {
        val topicPartition = TopicPartition(record.topic(), record.kafkaPartition())
        // Partition maps and sets are not thread-safe; every read and write goes through this
        // mutex.
        mutex.withLock {
            val offsetSet = inProcessOffsets.computeIfAbsent(topicPartition) { sortedSetOf() }
            offsetSet.add(record.kafkaOffset())
        }
    }

    suspend fun remove(record: SinkRecord) {
        val topicPartition = TopicPartition(record.topic(), record.kafkaPartition())
        mutex.withLock {
            // Removing an offset from an untracked partition is a no-op. Emptied sets are kept in
            // the map, so readers must treat empty like absent.
            val offsetSet = inProcessOffsets[topicPartition] ?: return
            offsetSet.remove(record.kafkaOffset())
        }
    }

    /**
     * Returns the lowest in-process offset for [topic]/[partition], or `-1` if none are in process.
     */
    suspend fun getLowestOffset(topic: String, partition: Int): Long {
        val topicPartition = TopicPartition(topic, partition)
        return mutex.withLock {
            val offsetSet = inProcessOffsets[topicPartition]
            // Example: offsets {7, 3, 12} in process gives 3; none in process gives -1.
            if (offsetSet.isNullOrEmpty()) -1L else offsetSet.first()
        }
    }

    /**
     * For every partition that has at least one in-process record, returns the lowest in-process
     * offset. Partitions with no in-process records are omitted.
     */
    suspend fun getAllLowestOffsets(): Map<TopicPartition, Long> {
        // Built outside the lock and returned as a fresh map, so callers never see later changes.
        val offsets = mutableMapOf<TopicPartition, Long>()
        mutex.withLock {
            inProcessOffsets
                .filterValues { it.isNotEmpty() }
                .forEach { (topicPartition, offsetSet) ->
                    offsets[topicPartition] = offsetSet.first()
                }
        }
        return offsets
    }
}
