/*
 * Logs diagnostics for troubleshooting how Netty's native epoll transport is found and loaded. The
 * diagnostics cover system properties, environment variables, the Netty temp directory, a direct
 * native-library load, the jar each Netty class came from, and whether epoll is available and can
 * be instantiated. logStats runs each step in order through safeTry, so a failure is logged and
 * the remaining steps still run. Most output goes to debug level, and failures go to error level.
 */
package com.aerospike.connect.kafka.inbound

import java.util.Locale
import org.slf4j.LoggerFactory
import io.netty.buffer.ByteBufUtil
import io.netty.channel.epoll.Epoll
import io.netty.channel.epoll.EpollEventLoopGroup
import io.netty.channel.epoll.Native
import io.netty.util.internal.NativeLibraryLoader
import io.netty.util.internal.PlatformDependent
import io.netty.util.internal.SystemPropertyUtil

class DebugNettyClassLoading {
    companion object {
        private val log = LoggerFactory.getLogger(DebugNettyClassLoading::class.java)

        fun logStats() {
            safeTry("system properties") { logSystemProperties() }
            safeTry("environment variables") { logEnvironmentVariables() }
            safeTry("tmp dir permissions") { logTmpDirStats() }
            safeTry("load native library") { loadNativeLibrary() }
            safeTry("netty stats") { logNettyJarLocation() }
            safeTry("epoll") { logEpollStats() }
        }

        /**
         * Catches Throwable rather than Exception, so Errors such as UnsatisfiedLinkError are
         * logged under the given description instead of propagating.
         */
        private fun safeTry(description: String, action: () -> Unit) {
            try {
                action()
            } catch (t: Throwable) {
                log.error(description, t)
            }
        }

        /**
         * Reports the read, write and execute permissions of the directory returned by
         * PlatformDependent.tmpdir(), followed by its entries.
         */
        fun logTmpDirStats() {
            val tmp = PlatformDependent.tmpdir()
            log.debug("tmp ${tmp.absolutePath} " +
                    "read:${tmp.canRead()} " +
                    "write:${tmp.canWrite()} " +
                    "execute:${tmp.canExecute()}")
            val tmpFiles = StringBuilder()
            // listFiles returns null when the path is not a readable directory, and in that case
            // nothing is listed. Each name is followed by ", ", including the last one.
            tmp.listFiles()?.forEach {
                tmpFiles.append("${it.name}, ")
            }
            log.debug("tmp files - $tmpFiles")
        }

        fun logEnvironmentVariables() {
            log.debug("Environment variables ${System.getenv()} ")
        }

        fun logSystemProperties() {
            log.debug("System properties ${System.getProperties()}")
        }

        fun logNettyJarLocation() {
            logClassStats(ByteBufUtil::class.java)
        }

        private fun logClassStats(clazz: Class<*>) {
            // The protection domain shows the code source, i.e. which jar the Netty class
            // came from.
            log.debug("$clazz ${clazz.protectionDomain}")
        }

        fun logEpollStats() {
            logEpollAvailability()
            logClassStats(EpollEventLoopGroup::class.java)
            logEpollInstantiation()
        }

        /**
         * Building a one-thread EpollEventLoopGroup exercises the native transport for real. A
         * failure is logged, not rethrown, and the finally block shuts the group down only if it
         * was created.
         */
        private fun logEpollInstantiation() {
            var eventLoopGroup: EpollEventLoopGroup? = null
            try {
                eventLoopGroup = EpollEventLoopGroup(1)
                log.debug("EpollEventLoopGroup creation successfull")
            } catch (t: Throwable) {
                log.error("failed to instantiate EpollEventLoopGroup", t)
            } finally {
                eventLoopGroup?.shutdownGracefully()
            }
        }

        private fun logEpollAvailability() {
            val epollAvailable = Epoll.isAvailable()
            log.debug("epoll available: $epollAvailable")
            if (!epollAvailable) {
                // The cause is queried only when epoll is unavailable.
                val unavailabilityCause = Epoll.unavailabilityCause()
                log.debug("epoll unavailable cause: ${unavailabilityCause.message}")
            }
        }

        /**
         * Loads the epoll native library, trying the static name first and then the arch-specific shared name.
         */
        fun loadNativeLibrary() {
            // Locale.UK keeps lowercasing independent of the default locale. The check below
            // throws IllegalStateException, which safeTry logs when this is called from logStats.
            val name = SystemPropertyUtil.get("os.name").toLowerCase(Locale.UK).trim()
            log.debug("os.name=$name")
            check(name.startsWith("linux")) {
                "Only supported on Linux"
            }
            val staticLibName = "netty_transport_native_epoll"
            // Example: if normalizedArch() returns "x86_64", the shared name becomes
            // "netty_transport_native_epoll_x86_64".
            val sharedLibName = staticLibName + '_' + PlatformDependent.normalizedArch()
            val cl = PlatformDependent.getClassLoader(Native::class.java)
            log.debug("static=$staticLibName, shared=$sharedLibName, classloader=$cl")

            // The shared name is tried only if the static load fails. The result of that second
            // attempt is ignored, since failures are already logged.
            if (!loadNettyLibrary(staticLibName, cl)) {
                loadNettyLibrary(sharedLibName, cl)
            }
        }

        /**
         * Reports success as true or false instead of throwing, so the caller can fall back to
         * another name.
         */
        private fun loadNettyLibrary(name: String, cl: ClassLoader): Boolean {
            return try {
                log.debug("loading native library: $name")
                NativeLibraryLoader.load(name, cl)
                log.debug("successfully loaded native library: $name")
                true
            } catch (t: Throwable) {
                log.error("failed to load native library: $name", t)
                false
            }
        }
    }
}
