/*
 * Dispatches an AerospikeRecordOperation to the matching asynchronous Aerospike call, suspending
 * until it returns. execute picks the case by runtime type, and composites call execute again for
 * each child, so composites can be nested. The put, delete and operate paths fetch the async
 * client from the provider on each call. The put and operate paths reject empty input before they
 * touch the client. A skip operation comes back to the caller as SkipMessageException.
 */
package com.aerospike.connect.inbound.aerospike

import com.aerospike.client.Bin
import com.aerospike.connect.aerospike.AsyncAerospikeClient
import com.aerospike.connect.inbound.exception.InvalidAerospikeRecordOperationException
import com.aerospike.connect.inbound.exception.SkipMessageException
import com.aerospike.connect.inbound.operation.AerospikeCompositeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeDeleteOperation
import com.aerospike.connect.inbound.operation.AerospikeOperateOperation
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeSkipRecordOperation
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import mu.KotlinLogging
import org.apache.commons.collections4.CollectionUtils

@Singleton
class AerospikeService {
    /**
     * Field injection: the injector sets the provider after construction, so calling any method on
     * a bare instance throws UninitializedPropertyAccessException.
     */
    @Inject
    private lateinit var asyncAerospikeClientProvider: Provider<AsyncAerospikeClient>

    suspend fun execute(aerospikeRecordOperation: AerospikeRecordOperation) {
        logger.debug { "Operations to be performed on Aerospike database: $aerospikeRecordOperation" }
        when (aerospikeRecordOperation) {
            is AerospikePutOperation -> {
                writeRecord(aerospikeRecordOperation)
            }
            is AerospikeDeleteOperation -> {
                deleteRecord(aerospikeRecordOperation)
            }
            is AerospikeOperateOperation -> {
                executeOperateCommand(aerospikeRecordOperation)
            }
            is AerospikeCompositeRecordOperation -> {
                // isEmpty is true for both null and empty lists, so either case is rejected before
                // anything is written.
                if (CollectionUtils.isEmpty(aerospikeRecordOperation.operations)) {
                    throw InvalidAerospikeRecordOperationException("operations empty, at least one AerospikeSingleRecordOperation should be there")
                }
                // Children run one at a time in list order; if one throws, later ones never run
                // but earlier ones stay applied, e.g. [put, skip, delete] writes the put then
                // stops.
                aerospikeRecordOperation.operations
                    .forEach { execute(it) }
            }
            is AerospikeSkipRecordOperation -> {
                throw SkipMessageException()
            }
            else -> {
                // Reached for any subtype without its own branch above.
                throw InvalidAerospikeRecordOperationException(
                    "Unknown implementation ${aerospikeRecordOperation.javaClass} found for AerospikeRecordOperation"
                )
            }
        }
    }

    internal suspend fun deleteRecord(aerospikeDeleteOperation: AerospikeDeleteOperation) {
        val asyncAerospikeClient = asyncAerospikeClientProvider.get()
        asyncAerospikeClient.delete(aerospikeDeleteOperation.writePolicy, aerospikeDeleteOperation.key)
    }

    internal suspend fun writeRecord(aerospikePutOperation: AerospikePutOperation) {
        // Rejected before the client is fetched, since a put needs at least one bin.
        if (CollectionUtils.isEmpty(aerospikePutOperation.bins)) {
            throw InvalidAerospikeRecordOperationException("bins empty, cannot write record with no bins")
        }
        val asyncAerospikeClient = asyncAerospikeClientProvider.get()
        asyncAerospikeClient.put(
            aerospikePutOperation.writePolicy,
            aerospikePutOperation.key,
            *aerospikePutOperation.bins.toTypedArray<Bin>()
        )
    }

    internal suspend fun executeOperateCommand(aerospikeOperateOperation: AerospikeOperateOperation) {
        if (CollectionUtils.isEmpty(aerospikeOperateOperation.operations)) {
            throw InvalidAerospikeRecordOperationException("operations empty, at least one operation should be there")
        }
        val asyncAerospikeClient = asyncAerospikeClientProvider.get()
        asyncAerospikeClient.operate(
            aerospikeOperateOperation.writePolicy, aerospikeOperateOperation.key,
            aerospikeOperateOperation.operations
        )
    }

    /**
     * Closes whatever client the provider returns at this moment.
     */
    fun close() {
        asyncAerospikeClientProvider.get().close()
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
