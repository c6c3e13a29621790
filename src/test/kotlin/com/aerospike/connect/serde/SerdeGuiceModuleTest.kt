/*
 * Gets named ObjectMappers from an injector built from SerdeGuiceModule plus a constant that sets
 * the working directory to /wd. The YAML config mapper must resolve relative File values against
 * /wd, keep absolute ones, and refuse a number for a File. The MessagePack mapper must round-trip
 * a data class.
 */
package com.aerospike.connect.serde

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.inject.Guice
import com.google.inject.Key
import com.google.inject.Module
import com.google.inject.name.Names
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class SerdeGuiceModuleTest {
    data class Files(val a: File, val b: File)
    data class Msg(val name: String, val n: Long, val tags: List<String>, val opt: String?)

    private val injector = Guice.createInjector(SerdeGuiceModule(), Module {
        /**
         * The name matches the one the YAML mapper's file resolution uses, which the /wd/x/y
         * result below bears out.
         */
        it.bindConstant().annotatedWith(Names.named("com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory"))
            .to("/wd")
    })

    private fun mapper(name: String) = injector.getInstance(Key.get(ObjectMapper::class.java, Names.named(name)))

    @Test
    fun `YAML config mapper resolves files against the working directory`() {
        val yaml = mapper(SerdeGuiceModule.YAML_CONFIG_OBJECT_MAPPER)
        assertEquals(Files(File("/wd/x/y"), File("/abs")), yaml.readValue<Files>("a: x/y\nb: /abs"))
        assertFailsWith<Exception> { yaml.readValue<Files>("a: 1\nb: /abs") }
    }

    @Test
    fun `MessagePack mapper round-trips a data class`() {
        val mp = mapper(SerdeGuiceModule.MESSAGE_PACK_OBJECT_MAPPER)
        // 1 shl 40 is outside the Int range, so the long must survive encoding, and the null opt
        // must stay null.
        val msg = Msg("m", 1L shl 40, listOf("x", "y"), null)
        assertEquals(msg, mp.readValue<Msg>(mp.writeValueAsBytes(msg)))
    }
}
