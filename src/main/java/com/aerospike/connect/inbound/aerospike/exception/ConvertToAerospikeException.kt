package com.aerospike.connect.inbound.aerospike.exception

/** Class for exceptions thrown while converting to Aerospike. */
class ConvertToAerospikeException : Exception {
  /** Creates exception without a message/cause. */
  constructor() : super()
  /** Creates exception with a message. */
  constructor(message: String) : super(message)
  /** Creates exception with a cause. */
  constructor(cause: Exception) : super(cause)
  /** Creates exception with a message and a cause. */
  constructor(message: String, cause: Exception) : super(message, cause)
}
