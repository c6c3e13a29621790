/*
 * Checks that the Guice module built from a feature key file binds FeatureKey as one shared
 * instance. A file holding text that is not a key enables no feature, and creating the injector
 * fails when the file is absent.
 */
package com.aerospike.connect.feature.inject

import com.aerospike.connect.feature.FeatureKey
import com.google.inject.Guice
import java.io.File
import java.io.FileNotFoundException
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FeatureGuiceModuleTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `binds one feature key that enables nothing and needs the key file`() {
        val file = File(dir, "features.conf").apply { writeText("not a key") }
        val injector = Guice.createInjector(FeatureGuiceModule(file))
        val key = injector.getInstance(FeatureKey::class.java)
        // Two lookups return the same object, so the injector hands out one shared FeatureKey.
        assertSame(key, injector.getInstance(FeatureKey::class.java))
        assertFalse(key.featureEnabled("mesg-kafka-connector"))
        // The missing file fails while the injector is being created, before any FeatureKey
        // lookup.
        assertFailsWith<FileNotFoundException> { Guice.createInjector(FeatureGuiceModule(File(dir, "missing"))) }
    }
}
