/*
 * Bin calls carry a bin name, while value calls carry none and report elements nested in a list or
 * map. The size of each list or map is given by listBin, mapBin, listValueStart or mapValueStart.
 * A record opens with recordStart, which gives its bin count, and closes with recordEnd.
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
 * Receives a record stream as events: a record's start, its bins and nested values, its end, or a
 * delete.
 */
interface ContentHandler {
    fun recordStart(key: Key, meta: Metadata, nBins: Int)
    fun recordEnd()
    fun recordDelete(key: Key, durableDelete: Boolean)
    fun integerBin(name: String, value: Long)
    fun doubleBin(name: String, value: Double)
    fun stringBin(name: String, value: String)
    fun blobBin(name: String, type: ParticleType, value: ByteBuffer)
    fun geoJsonBin(name: String, value: String)
    fun listBin(name: String, size: Int, order: ListOrder)
    fun mapBin(name: String, size: Int, order: MapOrder)
    fun listValueStart(size: Int)
    fun mapValueStart(size: Int)
    fun nilValue()
    fun booleanValue(value: Boolean)
    fun integerValue(value: Long)
    /**
     * An overload for integer values given as a BigInteger rather than a Long.
     */
    fun integerValue(value: BigInteger)
    fun floatValue(value: Double)
    fun binaryValue(value: ByteBuffer)
    /**
     * type is the extension's type byte, and value holds its raw bytes.
     */
    fun extensionValue(type: Byte, value: ByteBuffer)
    fun stringValue(value: String)
    fun geoJsonValue(value: String)
}
