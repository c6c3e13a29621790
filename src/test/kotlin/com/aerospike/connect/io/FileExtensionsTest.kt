/*
 * Tests readPassword, which returns only the file's first line for both \n and \r\n line endings.
 * It also tests assertReadable, which throws with the caller's message for a null or missing file
 * and returns normally for an existing one.
 */
package com.aerospike.connect.io

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileExtensionsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `password file keeps only its first line`() {
        for (text in listOf("secret", "secret\nnext\n", "secret\r\nnext")) {
            assertEquals("secret", File(dir, "p").apply { writeText(text) }.readPassword())
        }
    }

    @Test
    fun `assertReadable fails with the message for a null or missing file`() {
        assertEquals("no file", assertFailsWith<Exception> { assertReadable(null, "no file") }.message)
        assertEquals("gone", assertFailsWith<Exception> { assertReadable(File(dir, "missing"), "gone") }.message)
        assertReadable(File(dir, "p").apply { writeText("x") }, "unused")
    }
}
