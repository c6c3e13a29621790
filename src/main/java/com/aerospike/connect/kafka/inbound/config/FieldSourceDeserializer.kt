/*
 * Jackson deserializer that turns a source setting into a FieldSource, accepting any letter case
 * and hyphens in place of underscores.
 */
package com.aerospike.connect.kafka.inbound.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode
import java.util.Locale

class FieldSourceDeserializer : StdDeserializer<FieldSource>(FieldSource::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): FieldSource {
        val oc: ObjectCodec = p.codec
        // The whole node is read, so a number or an object is rejected before any name matching.
        val node: JsonNode = oc.readTree(p)
        if (node !is TextNode) {
            throw Exception("source should be a string")
        }

        val text = node.asText()
        // "Key-Field" becomes "KEY_FIELD"; Locale.ROOT keeps uppercasing independent of the
        // default locale.
        val value = text.uppercase(Locale.ROOT).replace("-", "_")
        try {
            // valueOf throws for an unknown name; the rethrow keeps the user's original text.
            return FieldSource.valueOf(value)
        } catch (e: Exception) {
            throw Exception("invalid source - $text", e)
        }
    }
}
