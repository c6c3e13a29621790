package com.aerospike.connect.io

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads an integer from byte array with given offset, length, and byteOrder. */
@Throws(IllegalArgumentException::class)
fun readInteger(
  bytes: ByteArray,
  offset: Int = 0,
  length: Int = bytes.size,
  byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN,
): Any {
  // Receive a suitable buffer for integer representation as bytes
  val integer: ByteArray = when (length) {
    in 1..2 -> {
      ByteArray(2)
    }
    in 3..4 -> {
      ByteArray(4)
    }
    in 5..8 -> {
      ByteArray(8)
    }
    else -> {
      // A length of zero or a negative length is rejected here as well.
      throw IllegalArgumentException("integer has to be <= 8 bytes, is $length")
    }
  }

  // Fill the buffer with the required integer bytes
  when (byteOrder) {
    ByteOrder.LITTLE_ENDIAN -> {
      // Little-endian bytes fill from index 0, and the high bytes stay zero, so the value is
      // zero-extended without sign extension.
      for (i in 0 until length) {
        integer[i] = bytes[offset + i]
      }
    }
    ByteOrder.BIG_ENDIAN -> {
      // Big-endian bytes are right-aligned and the leading bytes stay zero, e.g. 3 bytes go into
      // indexes 1..3 of a 4-byte buffer.
      val newOffset = integer.size - length
      for (i in 0 until length) {
        integer[newOffset + i] = bytes[offset + i]
      }
    }
    else -> {}
  }

  // Read the integer
  val buf = ByteBuffer.wrap(integer)
  buf.order(byteOrder)

  // The result type follows the buffer width, so a caller gets Short, Int or Long depending on the
  // length.
  return when (integer.size) {
    2 -> buf.short
    4 -> buf.int
    8 -> buf.long
    else -> AssertionError("length should be one of 2, 4, 8")
  }
}
