// The example: does the host's part for this module. It starts the stand-in host (stubs/standin) with the
// module's schemas and service types, runs one job and prints what came back.
package example

import com.jetbrains.rhizomedb.byEntityType
import fleet.java.common.FleetJdkFinderService
import fleet.java.common.HotswapRequestSharedNotificationEntity
import fleet.java.common.HotswapRequestSharedNotificationEntityGeneratedRegistrar
import fleet.java.common.HotswapService
import fleet.java.common.JpsService
import fleet.java.common.JpsServiceGeneratedRegistrar
import fleet.java.common.JvmAttachedEntityGeneratedRegistrar
import fleet.java.common.JvmProjectModelService
import fleet.java.common.RunHotswapSettings
import fleet.java.common.maybeReloadChangedClasses
import kotlinx.coroutines.runBlocking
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
  |  hotswap DIR GENERATED_FILE Always|Ask|Never
""".trimMargin()

fun main(args: Array<String>) {
  when (args.firstOrNull()) {
    "hotswap" -> {
      val (dir, file, mode) = args.drop(1).map { Path.of(it) }
      val host = startHost(projectRoots = listOf(dir))
      runBlocking(host.kernel) {
        maybeReloadChangedClasses(host.address(dir), host.address(file).path, RunHotswapSettings.valueOf(mode.toString()))
      }
      val requests = byEntityType(HotswapRequestSharedNotificationEntity::class)
      host.hotswap.reloads.forEach { (root, paths) -> println("reloaded in ${host.roots.single { it.id == root }.fileAddress}: $paths") }
      requests.forEach {
        println("asked to reload: uid=${it.uid.id} time=${it.time} root=${it.projectRootEntity.fileAddress} service=${it.service.api} paths=${it.generatedPaths}")
      }
      if (host.hotswap.reloads.isEmpty() && requests.isEmpty()) println("nothing was reloaded")
    }
    else -> println(usage)
  }
}
