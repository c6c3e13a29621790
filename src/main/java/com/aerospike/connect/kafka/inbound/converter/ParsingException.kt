/*
 * Exception type offering the four usual constructor forms: none, a message, a cause, or a message
 * plus a cause.
 */
package com.aerospike.connect.kafka.inbound.converter

class ParsingException : Exception {
    constructor()
    constructor(message: String) : super(message)
    constructor(cause: Exception) : super(cause)
    constructor(message: String, cause: Exception) : super(message, cause)
}
