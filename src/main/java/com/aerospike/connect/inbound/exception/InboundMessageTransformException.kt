package com.aerospike.connect.inbound.exception

/** Class for exceptions thrown while transforming an inbound message. */
class InboundMessageTransformException(message: String) : Exception(message)
