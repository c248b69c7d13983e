// Stand-ins for the Java plug-in's backend on this machine: hotswap, project model, build server and JDK finder.
// Each answers from its arguments and the files it finds, and keeps what it was asked.
package standin

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.common.FsService
import fleet.java.protocol.HotswapApi
import fleet.java.protocol.HotswapError
import fleet.java.protocol.HotswapNotification
import fleet.java.protocol.JavaHomeAndName
import fleet.java.protocol.JpsApi
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.JpsError
import fleet.java.protocol.JpsSdk
import fleet.java.protocol.JvmSourceSetId
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.withFromSettings
import fleet.util.UID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asFlow
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlin.streams.toList

/** Keeps each reload request and streams a notification for it. */
class HotswapBackend : HotswapApi {
  val reloads = mutableListOf<Pair<ProjectRootId, Map<String, Set<String>>?>>()
  private val notifications = MutableSharedFlow<HotswapNotification>(replay = Channel.UNLIMITED)

  /**
   * This always returns Success and reloads nothing, though the API's result type also allows a
   * HotswapError; the notification lists every value of every path set, so {a=[X, Y], b=[Y]}
   * reports X and Y, and null reports none.
   */
  override suspend fun reloadChangedClasses(projectId: ProjectRootId, generatedPaths: Map<String, Set<String>>?): RpcResult<Unit, HotswapError> {
    reloads += projectId to generatedPaths
    notifications.emit(HotswapNotification(projectId, generatedPaths.orEmpty().values.flatten().toSet()))
    return RpcResult.Success(Unit)
  }

  override suspend fun subscribeToNotifications(): Flow<HotswapNotification> = notifications
}

/** The runtime classpath of a root: target/classes, target/test-classes with tests, and the jars in lib/. */
class ProjectModelBackend(private val roots: Map<ProjectRootId, Path>, private val fs: FsService) {
  suspend fun getSourceSetRuntimeClasspath(projectId: ProjectRootId, sourceSetId: JvmSourceSetId, includeTests: Boolean,
                                           messageChannel: SendChannel<String>): Flow<FileAddress> {
    val dir = roots.getValue(projectId)
    val jars = dir.resolve("lib").takeIf { it.isDirectory() }?.listDirectoryEntries("*.jar").orEmpty().sortedBy { it.name }
    val tests = listOf(dir.resolve("target/test-classes")).filter { includeTests }
    val entries = (listOf(dir.resolve("target/classes")) + tests + jars).filter { it.exists() }
    entries.forEach { messageChannel.send("${sourceSetId.name}: $it") }
    messageChannel.close()
    return entries.map { fs.address(it) }.asFlow()
  }
}

/** A build server with a data folder per root, made by prepareForBuild and deleted by clearJpsCache. */
class JpsBackend(private val roots: Map<ProjectRootId, Path>, private val fs: FsService) : JpsApi {
  val calls = mutableListOf<Pair<String, List<Any?>>>()
  private val dataRoot = Files.createTempDirectory("jps-data")

  private fun dataDir(projectId: ProjectRootId): Path = dataRoot.resolve(projectId.uid.id)
  private fun externalStorage(projectId: ProjectRootId): Path = dataDir(projectId).resolve("external_build_system")

  private fun <T> got(method: String, vararg args: Any?, answer: () -> T): T {
    calls += method to args.toList()
    return answer()
  }

  override suspend fun clearJpsCache(projectId: ProjectRootId): RpcResult<Unit, JpsError> = got("clearJpsCache", projectId) {
    val dir = dataDir(projectId)
    if (dir.exists() && dir.toFile().deleteRecursively()) RpcResult.Success(Unit) else RpcResult.Failure(JpsError("No build data for $projectId"))
  }

  override suspend fun findTestLocation(projectRoot: ProjectRootId?, attributes: TeamCityAttributes): Location =
    got("findTestLocation", projectRoot, attributes) {
      val base = projectRoot?.let { roots.getValue(it) } ?: Path.of("").toAbsolutePath()
      Location(fs.address(base.resolve(attributes.attributes["locationHint"].orEmpty())), attributes.attributes["line"]?.toInt() ?: 0)
    }

  override suspend fun findTestRunTasks(projectRoot: ProjectRootId?, parentRunTask: RunTask,
                                        testsWithAttributes: Map<UID, TeamCityAttributes>): Map<RunTask, Set<UID>> =
    got("findTestRunTasks", projectRoot, parentRunTask, testsWithAttributes) {
      testsWithAttributes.entries.groupBy({ RunTask("${parentRunTask.name} > ${it.value.attributes["name"]}") }, { it.key })
        .mapValues { it.value.toSet() }
    }

  override suspend fun getCompilerProcessAdditionalClasspathEntries(projectId: ProjectRootId, jpsBuildRunTask: JpsBuildRunTask,
                                                                   meta: Map<String, String>): List<String> =
    got("getCompilerProcessAdditionalClasspathEntries", projectId, jpsBuildRunTask, meta) {
      listOf(dataDir(projectId).resolve(jpsBuildRunTask.name).toString())
    }

  override suspend fun getCompilerProcessAdditionalVmOptions(projectId: ProjectRootId): List<String> =
    got("getCompilerProcessAdditionalVmOptions", projectId) { listOf("-Djps.project.root=${roots.getValue(projectId)}") }

  override suspend fun getExternalProjectConfigurationPath(projectId: ProjectRootId): ProtocolPath? =
    got("getExternalProjectConfigurationPath", projectId) { externalStorage(projectId).takeIf { it.exists() }?.let { fs.address(it).path } }

  override suspend fun getProjectDataStoragePath(projectId: ProjectRootId): ProtocolPath =
    got("getProjectDataStoragePath", projectId) { fs.address(dataDir(projectId)).path }

  override suspend fun getSdkTable(projectId: ProjectRootId): List<JpsSdk> =
    got("getSdkTable", projectId) { listOf(JpsSdk(System.getProperty("java.specification.version"), System.getProperty("java.home"))) }

  override suspend fun isDotIdeaExternalStorageEnabled(projectId: ProjectRootId): Boolean =
    got("isDotIdeaExternalStorageEnabled", projectId) { externalStorage(projectId).exists() }

  override suspend fun prepareForBuild(projectId: ProjectRootId): RpcResult<Unit, JpsError> = got("prepareForBuild", projectId) {
    if (roots.containsKey(projectId)) RpcResult.Success(Unit).also { dataDir(projectId).createDirectories() }
    else RpcResult.Failure(JpsError("Unknown project $projectId"))
  }

  override suspend fun startSearchingForTests(projectId: ProjectRootId, searchingTaskId: String): RpcResult<Unit, JpsError> =
    got("startSearchingForTests", projectId, searchingTaskId) {
      if (dataDir(projectId).exists()) RpcResult.Success(Unit) else RpcResult.Failure(JpsError("Project $projectId is not prepared for build"))
    }

  override suspend fun updateAdhocProject(projectId: ProjectRootId, file: FileAddress) = got("updateAdhocProject", projectId, file) {}
}

/** Describes Java homes by their name, else the JAVA_VERSION of their release file. */
class JdkFinderBackend(private val fs: FsService) {
  suspend fun detectJdkPaths(fileAddress: FileAddress): List<ToolchainDescription> =
    Files.walk(fileAddress.toPath(), 2).use { it.toList() }.filter { it.resolve("bin/java").isRegularFile() }
      .map { ToolchainDescription(fs.address(it), javaVersion(it), ToolchainDescription.emptyProperties) }

  suspend fun javaHomesToRuntimes(javaHomes: List<JavaHomeAndName>): List<ToolchainDescription> = javaHomes.map {
    ToolchainDescription(it.path, it.name ?: javaVersion(it.path.toPath()), ToolchainDescription.emptyProperties.withFromSettings(it.autoDiscovered))
  }

  private fun javaVersion(home: Path): String = home.resolve("release").takeIf { it.exists() }?.readLines()
    ?.firstNotNullOfOrNull { line -> line.substringAfter("JAVA_VERSION=", "").trim('"').takeIf { it.isNotEmpty() } }.orEmpty()
}
