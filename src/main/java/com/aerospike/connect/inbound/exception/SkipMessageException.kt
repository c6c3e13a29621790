package com.aerospike.connect.inbound.exception

/** Thrown when a message's operation says to skip it. */
class SkipMessageException : Exception()
