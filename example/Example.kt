// The example: does the host's part for this module. It starts the stand-in host (stubs/standin) with the
// module's schemas and service types, runs one job and prints what came back.
package example

import fleet.java.common.FleetJdkFinderService
import fleet.java.common.HotswapRequestSharedNotificationEntityGeneratedRegistrar
import fleet.java.common.HotswapService
import fleet.java.common.JpsService
import fleet.java.common.JpsServiceGeneratedRegistrar
import fleet.java.common.JvmAttachedEntityGeneratedRegistrar
import fleet.java.common.JvmProjectModelService
import standin.Host
import standin.start
import java.nio.file.Path

/** Starts the host with this module's registrars and services; the tests start it here too. */
fun startHost(projectRoots: List<Path> = emptyList(), ignoredRoots: List<Path> = emptyList(), jdkFinder: Boolean = false): Host =
  start(registrars = listOf(HotswapRequestSharedNotificationEntityGeneratedRegistrar, JvmAttachedEntityGeneratedRegistrar, JpsServiceGeneratedRegistrar),
        hotswapService = HotswapService::class,
        projectModelService = JvmProjectModelService::class,
        jpsService = JpsService::class,
        jdkFinderService = FleetJdkFinderService::class.takeIf { jdkFinder },
        projectRoots = projectRoots,
        ignoredRoots = ignoredRoots)

private val usage = """
  |usage: COMMAND ARGS
""".trimMargin()

fun main(args: Array<String>) {
  when (args.firstOrNull()) {
    else -> println(usage)
  }
}
