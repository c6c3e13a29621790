/*
 * Turns a YAML or JSON scalar into a File by reading the current value as a tree and passing its
 * text to the injected FilePathResolver.
 */
package com.aerospike.connect.serde

import com.aerospike.connect.io.FilePathResolver
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.TextNode
import java.io.File

class FileResolvingDeserializer(private val filePathResolver: FilePathResolver) :
    JsonDeserializer<File>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): File {
        val oc = p.codec
        val node = oc.readTree<JsonNode>(p)
        // Only plain text nodes are accepted; numbers, objects or arrays throw a generic
        // Exception.
        if (node is TextNode) {
            return filePathResolver.resolve(node.asText())
        } else {
            throw Exception("expected file path")
        }
    }
}
