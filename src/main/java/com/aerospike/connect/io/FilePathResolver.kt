package com.aerospike.connect.io

import java.io.File
import javax.inject.Inject
import javax.inject.Named

/** Resolves relative file paths against the working directory; absolute paths stay as they are. */
class FilePathResolver @Inject constructor(
    @Named("com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory")
    private val workingDirectory: String,
) {
    /**
     * With working directory "/opt", the relative "conf/a.yml" resolves to "/opt/conf/a.yml".
     */
    fun resolve(path: String): File {
        val file = File(path)
        return if (file.isAbsolute) file else File(workingDirectory, path)
    }
}
