/*
 * Tests readInteger, which reads length bytes from an offset as an unsigned value. The expected
 * types show it returns a Short for lengths 1 and 2, an Int for 3 and a Long for 5, in either byte
 * order.
 */
package com.aerospike.connect.io

import java.nio.ByteOrder.BIG_ENDIAN
import java.nio.ByteOrder.LITTLE_ENDIAN
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class BinaryParserTest {
    @Test
    fun `reads zero-extended integers sized by length in either byte order`() {
        val b = byteArrayOf(0x7f, 1, 2, 3, 4, 5, 6, 7, 8, -1)
        assertEquals(0x0201.toShort(), readInteger(b, 1, 2, LITTLE_ENDIAN))
        assertEquals(0x0102.toShort(), readInteger(b, 1, 2, BIG_ENDIAN))
        assertEquals(0x030201, readInteger(b, 1, 3, LITTLE_ENDIAN))
        assertEquals(0x010203, readInteger(b, 1, 3, BIG_ENDIAN))
        assertEquals(0x0504030201L, readInteger(b, 1, 5, LITTLE_ENDIAN))
        assertEquals(0x0102030405L, readInteger(b, 1, 5, BIG_ENDIAN))
        // With no byte order given, the bytes 7, 8 and -1 read little-endian as 0xff0807, the -1
        // staying 0xff in the top byte.
        assertEquals(0xff0807, readInteger(b, 7, 3))
        assertEquals(255.toShort(), readInteger(byteArrayOf(-1), byteOrder = BIG_ENDIAN))
        // Three -1 bytes read as 0xffffff, not -1, which shows the value is zero-extended.
        assertEquals(0xffffff, readInteger(byteArrayOf(-1, -1, -1)))
        // Lengths 0 and 9 are outside what readInteger accepts, so it throws
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { readInteger(b, 0, 0) }
        assertFailsWith<IllegalArgumentException> { readInteger(b, 0, 9) }
    }
}
