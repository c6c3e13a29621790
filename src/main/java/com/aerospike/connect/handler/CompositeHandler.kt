/*
 * Relays every ContentHandler callback it receives to each handler in the delegates array, in
 * array order, before returning. Each method only loops and forwards its arguments unchanged, so
 * every delegate sees the same sequence of calls, including the nesting of record, bin and value
 * events. With an empty array, every call does nothing.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Convenience class to deliver calls to multiple delegate handlers.
 */
class CompositeHandler(
    private val delegates: Array<ContentHandler>
) : ContentHandler {

    /**
     * The delegates are called one after another on the caller's thread; if one throws, the
     * exception propagates out of forEach and the later delegates miss this call.
     */
    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        delegates.forEach {
            it.recordStart(key, meta, nBins)
        }
    }

    override fun recordEnd() {
        delegates.forEach {
            it.recordEnd()
        }
    }

    /**
     * Forwarded like any other event, so every delegate receives the same start, end and delete
     * events, in the order the caller sends them.
     */
    override fun recordDelete(key: Key, durableDelete: Boolean) {
        delegates.forEach {
            it.recordDelete(key, durableDelete)
        }
    }

    override fun integerBin(name: String, value: Long) {
        delegates.forEach {
            it.integerBin(name, value)
        }
    }

    override fun doubleBin(name: String, value: Double) {
        delegates.forEach {
            it.doubleBin(name, value)
        }
    }

    override fun stringBin(name: String, value: String) {
        delegates.forEach {
            it.stringBin(name, value)
        }
    }

    /**
     * The same ByteBuffer object goes to every delegate, with no duplicate made here, so a
     * delegate that moves its position or limit changes what the later delegates read.
     */
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        delegates.forEach {
            it.blobBin(name, type, value)
        }
    }

    override fun geoJsonBin(name: String, value: String) {
        delegates.forEach {
            it.geoJsonBin(name, value)
        }
    }

    /**
     * The size is passed through unchanged; this class does not count or check the values that
     * follow it.
     */
    override fun listBin(name: String, size: Int, order: ListOrder) {
        delegates.forEach {
            it.listBin(name, size, order)
        }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        delegates.forEach {
            it.mapBin(name, size, order)
        }
    }

    override fun listValueStart(size: Int) {
        delegates.forEach {
            it.listValueStart(size)
        }
    }

    override fun mapValueStart(size: Int) {
        delegates.forEach {
            it.mapValueStart(size)
        }
    }

    override fun nilValue() {
        delegates.forEach {
            it.nilValue()
        }
    }

    override fun booleanValue(value: Boolean) {
        delegates.forEach {
            it.booleanValue(value)
        }
    }

    override fun integerValue(value: Long) {
        delegates.forEach {
            it.integerValue(value)
        }
    }

    /**
     * The Long and BigInteger overloads are each relayed to the matching overload on every
     * delegate.
     */
    override fun integerValue(value: BigInteger) {
        delegates.forEach {
            it.integerValue(value)
        }
    }

    override fun floatValue(value: Double) {
        delegates.forEach {
            it.floatValue(value)
        }
    }

    /**
     * As with blobBin, every delegate shares one buffer instance.
     */
    override fun binaryValue(value: ByteBuffer) {
        delegates.forEach {
            it.binaryValue(value)
        }
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        delegates.forEach {
            it.extensionValue(type, value)
        }
    }

    override fun stringValue(value: String) {
        delegates.forEach {
            it.stringValue(value)
        }
    }

    /**
     * No state is kept between calls, so this handler adds nothing to the order or count of
     * events.
     */
    override fun geoJsonValue(value: String) {
        delegates.forEach {
            it.geoJsonValue(value)
        }
    }
}
