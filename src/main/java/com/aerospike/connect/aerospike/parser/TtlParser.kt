package com.aerospike.connect.aerospike.parser

import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import java.util.Locale
import javax.inject.Singleton

/**
 * Parses a TTL given as whole seconds ("3600", or "-1" for never expire) or with a unit of
 * seconds, minutes, hours or days ("30s", "15m", "12h", "7d").
 */
@Singleton
class TtlParser {
    fun parse(text: String): Int {
        val match = TTL_PATTERN.matchEntire(text.trim().lowercase(Locale.ROOT))
            ?: throw ConvertToAerospikeException("invalid ttl - $text")
        val (amount, unit) = match.destructured
        // An amount with no unit is seconds, e.g. "-1" gives -1 and "7d" gives 7 * 86400 = 604800.
        val seconds = amount.toLong() * when (unit) {
            "m" -> 60L
            "h" -> 3600L
            "d" -> 86400L
            else -> 1L
        }
        // Ten digits times 86400 fits a Long but not an Int, so "9999999999d" is rejected here.
        if (seconds < Int.MIN_VALUE || seconds > Int.MAX_VALUE) {
            throw ConvertToAerospikeException("ttl out of range - $text")
        }
        return seconds.toInt()
    }

    companion object {
        private val TTL_PATTERN = Regex("(-?\\d{1,10})([smhd]?)")
    }
}
