// Stand-in for the database client library: an in-memory replacement used because the real client can't be had here.
package com.aerospike.client.policy

import com.aerospike.client.async.EventLoops
import javax.net.ssl.SSLContext

/**
 * This stub never applies timeouts or retries.
 */
open class Policy {
    var sendKey: Boolean = false
    var maxRetries: Int = 2
    var totalTimeout: Int = 1000
}

class WritePolicy : Policy() {
    var recordExistsAction: RecordExistsAction = RecordExistsAction.UPDATE
    var expiration: Int = 0
    var durableDelete: Boolean = false
}

enum class RecordExistsAction { UPDATE, UPDATE_ONLY, REPLACE, REPLACE_ONLY, CREATE_ONLY }

class ClientPolicy {
    lateinit var eventLoops: EventLoops
    var tlsPolicy: TlsPolicy? = null
}

class TlsPolicy {
    var context: SSLContext? = null
}
