/*
 * Jackson deserializer for the on-error setting. It maps a string onto InvalidRecordError with the
 * same normalisation as the source deserializer.
 */
package com.aerospike.connect.kafka.inbound.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode
import java.util.Locale

class InvalidRecordErrorDeserializer : StdDeserializer<InvalidRecordError>(InvalidRecordError::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): InvalidRecordError {
        val oc: ObjectCodec = p.codec
        val node: JsonNode = oc.readTree(p)
        // Only a JSON string passes; numbers, booleans and objects fail with a message naming the
        // on error config.
        if (node !is TextNode) {
            throw Exception("on error config should be a string")
        }

        val text = node.asText()
        // "kill-task" and "Kill-Task" both become "KILL_TASK", and "ignore" becomes "IGNORE".
        val value = text.uppercase(Locale.ROOT).replace("-", "_")
        try {
            // An unmatched name makes valueOf throw; the wrapper reports the text as written,
            // before normalisation.
            return InvalidRecordError.valueOf(value)
        } catch (e: Exception) {
            throw Exception("invalid on error config - $text", e)
        }
    }
}
