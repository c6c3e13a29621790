package com.aerospike.connect.io

import java.io.File
import java.nio.charset.Charset

import org.apache.commons.io.FileUtils

/**
 * Reads a java password file to a String, keeping only its first line.
 */
fun File.readPassword(): String {
  var password = FileUtils.readFileToString(this, Charset.defaultCharset())

  // Remove every line break together with the rest of the line following it.
  password = password.replace(Regex("\r\n.*"), "")
  password = password.replace(Regex("\n.*"), "")

  return password
}

/**
 * Asserts that the file is not null and is readable.
 *
 * @param file  The file to check.
 * @param error The error message to display if the file is not readable.
 * @throws Exception if the file is not readable.
 */
fun assertReadable(file: File?, error: String) {
  // Both a null file and an unreadable file raise the same error message.
  if (file == null) throw Exception(error)
  if (!file.canRead()) throw Exception(error)
}
