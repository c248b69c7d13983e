// Stand-in for the host program that loads this plug-in: a fresh entity database and kernel, the plug-in's
// registered schemas, one service provider for this machine with its file service and project roots, and the
// plug-in's service entities, each bound to a backend stand-in (Backends.kt).
package standin

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.apiName
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import com.jetbrains.rhizomedb.impl.register
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.FsService
import fleet.common.ProjectRootsHookService
import fleet.common.fileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.Kernel
import fleet.util.UID
import java.nio.file.Path
import kotlin.reflect.KClass

const val LOCAL_HOST = "localhost"

class Host(val kernel: Kernel, val provider: ServiceProviderEntity, val roots: List<SharedProjectRootEntity>,
           val hotswap: HotswapBackend, val projectModel: ProjectModelBackend, val jps: JpsBackend) {
  /** The address of a file on this machine. */
  fun address(path: Path): FileAddress = provider.fileService!!.address(path)
}

internal fun FsService.address(path: Path): FileAddress = fileAddress(path.toAbsolutePath().normalize().toString()).getOrThrow()

internal fun FileAddress.toPath(): Path = Path.of(path.joinToString())

/** Starts the host; the roots in [projectRoots] are ready, those in [ignoredRoots] ignored. */
fun start(registrars: List<SchemaRegistrar>,
          hotswapService: KClass<out ServiceEntity<*>>,
          projectModelService: KClass<out ServiceEntity<*>>,
          jpsService: KClass<out ServiceEntity<*>>,
          jdkFinderService: KClass<out ServiceEntity<*>>? = null,
          projectRoots: List<Path> = emptyList(),
          ignoredRoots: List<Path> = emptyList()): Host {
  val db = DB()
  DB.current = db
  registrars.forEach { db.register(it) }
  val fs = FsService(LOCAL_HOST)
  return with(ChangeScope(db)) {
    val provider = new(ServiceProviderEntity::class) {
      host = LOCAL_HOST
      fileService = fs
    }
    val rootsService = new(ProjectRootsHookService::class) { this.provider = provider }
    val roots = (projectRoots.map { it to ProjectRootStatus.Ready } + ignoredRoots.map { it to ProjectRootStatus.Ignored }).map { (dir, status) ->
      val root = new(SharedProjectRootEntity::class) {
        id = ProjectRootId(UID.random())
        fileAddress = fs.address(dir)
      }
      new(SharedProjectRootStatusEntity::class) {
        this.root = root
        projectRootService = rootsService
        this.status = status
      }
      root
    }
    val dirs = roots.associate { it.id to it.fileAddress.toPath() }
    val host = Host(Kernel(db), provider, roots, HotswapBackend(), ProjectModelBackend(dirs, fs), JpsBackend(dirs, fs))
    fun serve(type: KClass<out ServiceEntity<*>>, backend: Any) {
      db.backends[apiName(type)] = backend
      new(type) {
        uid = UID.random()
        api = apiName(type)
        this.provider = provider
      }
    }
    serve(hotswapService, host.hotswap)
    serve(projectModelService, host.projectModel)
    serve(jpsService, host.jps)
    jdkFinderService?.let { serve(it, JdkFinderBackend(fs)) }
    host
  }
}
