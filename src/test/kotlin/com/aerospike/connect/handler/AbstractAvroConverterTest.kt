/*
 * Exercises AbstractAvroConverter through an anonymous subclass whose convertArray converts each
 * list element against the array schema's element type. Values go in as plain Kotlin maps, lists,
 * numbers and byte arrays, and come out as Avro records, maps, lists, ByteBuffers and narrowed or
 * widened numbers. The tests cover record fields with defaults, unions, numeric range checks and
 * optional stringifying of map keys.
 */
package com.aerospike.connect.handler

import java.nio.ByteBuffer
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord
import org.junit.jupiter.api.Test

class AbstractAvroConverterTest {
    /**
     * stringifyMapKeys defaults to false; only the map-key test turns it on.
     */
    private fun converter(stringifyMapKeys: Boolean = false) = object : AbstractAvroConverter(stringifyMapKeys) {
        override fun convertArray(list: List<Any?>, schema: Schema) = list.map { convert(it, schema.elementType) }
    }

    private fun schema(json: String) = Schema.Parser().parse(json)

    @Test
    fun `converts values to a record with nested map, array, union and defaults`() {
        val record = converter().convert(mapOf(
            "i" to 7L, "u" to 3, "m" to mapOf("k" to 1.5), "a" to listOf(1, 2L), "b" to byteArrayOf(1),
        ), schema("""{"type":"record","name":"R","fields":[{"name":"i","type":"int"},
            {"name":"u","type":["null","long","int","double"]},{"name":"m","type":{"type":"map","values":"float"}},
            {"name":"a","type":{"type":"array","items":"long"}},{"name":"b","type":"bytes"},
            {"name":"d","type":"int","default":4}]}""")) as GenericRecord
        // Expected values by field index: Long 7 narrows to Int for field i, and Int 3 lands as
        // Long 3L even though the union also lists int. The map's Double becomes Float, and the
        // array's mixed Int and Long all become Long. The byte array becomes a ByteBuffer, and the
        // absent field d takes its default 4.
        assertEquals(listOf(7, 3L, mapOf("k" to 1.5f), listOf(1L, 2L), ByteBuffer.wrap(byteArrayOf(1)), 4),
            (0..5).map { record[it] })

        val union = schema("""["null","long","int","double"]""")
        // Against the same union, a Double stays in the double branch and null takes the null
        // branch.
        assertEquals(2.5, converter().convert(2.5, union))
        assertEquals(null, converter().convert(null, union))
    }

    @Test
    fun `rejects values out of range or not matching the schema`() {
        val c = converter()
        // Int.MIN_VALUE passed as a Long is the lower edge of the int range and still converts.
        // 3_000_000_000 is above Int.MAX_VALUE (2_147_483_647) and is refused.
        assertEquals(Int.MIN_VALUE, c.convert(Int.MIN_VALUE.toLong(), schema("\"int\"")))
        assertFailsWith<Exception> { c.convert(3_000_000_000L, schema("\"int\"")) }
        // 1e39 is above Float.MAX_VALUE (about 3.4e38), so narrowing it to float is refused.
        assertFailsWith<Exception> { c.convert(1e39, schema("\"float\"")) }
        assertFailsWith<Exception> { c.convert("1", schema("\"long\"")) }
        // Map values are checked against the value schema too, so a String value fails for int.
        assertFailsWith<Exception> { c.convert(mapOf("k" to "v"), schema("""{"type":"map","values":"int"}""")) }
    }

    @Test
    fun `stringifies integer and bytes map keys only when enabled`() {
        val map = schema("""{"type":"map","values":"int"}""")
        // With stringifying on, Int and Long keys become their decimal text and a byte-array key
        // becomes the string shown. String keys pass unchanged.
        assertEquals(mapOf("1" to 1, "2" to 2, "AQI=" to 3, "s" to 4),
            converter(true).convert(mapOf(1 to 1, 2L to 2, byteArrayOf(1, 2) to 3, "s" to 4), map))
        // A Double key is refused even with stringifying on, and an Int key is refused when it is
        // off.
        assertFailsWith<Exception> { converter(true).convert(mapOf(1.5 to 1), map) }
        assertFailsWith<Exception> { converter(false).convert(mapOf(1 to 1), map) }
    }
}
