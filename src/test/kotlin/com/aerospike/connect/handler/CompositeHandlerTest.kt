/*
 * Checks that CompositeHandler relays each ContentHandler call to all its delegates in array
 * order. Each delegate is a JDK dynamic proxy that logs its id, method name, parameter type names
 * and last argument into one shared list. Because parameter types are logged, the overload chosen
 * (long versus BigInteger) shows in the record.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import java.lang.reflect.Proxy
import java.math.BigInteger
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class CompositeHandlerTest {
    @Test
    fun `forwards every call to each delegate in order`() {
        val calls = mutableListOf<String>()
        fun recorder(id: Int) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ContentHandler::class.java)) { _, m, args ->
            calls += "$id ${m.name}(${m.parameterTypes.joinToString { it.simpleName }}) ${args?.last()}"
            null
        } as ContentHandler
        val handler = CompositeHandler(arrayOf(recorder(1), recorder(2)))

        handler.recordStart(Key("ns", null, ByteArray(0), null), Metadata(1, 0), 2)
        handler.integerValue(5L)
        handler.integerValue(BigInteger.TEN)
        handler.stringBin("n", "v")
        handler.recordEnd()

        // flatMap pairs every expected call as delegate 1 then delegate 2, so each call must reach
        // both delegates before the next call starts. recordEnd has no arguments, so args is null
        // and logs as null.
        assertEquals(listOf(
            "recordStart(Key, Metadata, int) 2",
            "integerValue(long) 5",
            "integerValue(BigInteger) 10",
            "stringBin(String, String) v",
            "recordEnd() null",
        ).flatMap { listOf("1 $it", "2 $it") }, calls)
    }
}
