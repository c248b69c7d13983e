// Stand-in for the Java plug-in's protocol module: the APIs its backend serves and the data they carry.
package fleet.java.protocol

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RpcSignature
import fleet.util.UID
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

const val jvmDebuggerId = "jvm"

@Serializable
data class JvmDebugAddress(val host: String, val port: Int) {
  override fun toString(): String = "$host:$port"
}

@Serializable
data class JvmDebugConfiguration(val processTitle: String, val address: JvmDebugAddress)

@Serializable
data class JavaHomeAndName(val path: FileAddress, val name: String?, val autoDiscovered: Boolean)

@Serializable
data class HotswapError(val message: String)

@Serializable
data class HotswapNotification(val projectId: ProjectRootId, val reloadedClasses: Set<String>)

interface HotswapApi {
  suspend fun reloadChangedClasses(projectId: ProjectRootId, generatedPaths: Map<String, Set<String>>?): RpcResult<Unit, HotswapError>
  suspend fun subscribeToNotifications(): Flow<HotswapNotification>
}

data class JvmSourceSetId(val name: String)
data class JvmProject(val id: ProjectRootId)
data class ClasspathEntry(val path: FileAddress)

interface JvmProjectModelApi {
  suspend fun getAvailableProjects(): List<JvmProject>
  suspend fun getSourceSetCompileClasspath(projectId: ProjectRootId, sourceSetId: JvmSourceSetId, includeTests: Boolean): Flow<ClasspathEntry>
  suspend fun getSourceSetRuntimeClasspath(projectId: ProjectRootId, sourceSetId: JvmSourceSetId, includeTests: Boolean,
                                           messageChannel: SendChannel<String>): Flow<FileAddress>
}

data class JpsBuildRunTask(val name: String)
data class JpsError(val message: String)
data class JpsSdk(val name: String, val homePath: String)

interface JpsApi {
  suspend fun clearJpsCache(projectId: ProjectRootId): RpcResult<Unit, JpsError>
  suspend fun findTestLocation(projectRoot: ProjectRootId?, attributes: TeamCityAttributes): Location
  suspend fun findTestRunTasks(projectRoot: ProjectRootId?, parentRunTask: RunTask,
                               testsWithAttributes: Map<UID, TeamCityAttributes>): Map<RunTask, Set<UID>>
  suspend fun getCompilerProcessAdditionalClasspathEntries(projectId: ProjectRootId, jpsBuildRunTask: JpsBuildRunTask,
                                                          meta: Map<String, String>): List<String>
  suspend fun getCompilerProcessAdditionalVmOptions(projectId: ProjectRootId): List<String>
  suspend fun getExternalProjectConfigurationPath(projectId: ProjectRootId): ProtocolPath?
  suspend fun getProjectDataStoragePath(projectId: ProjectRootId): ProtocolPath
  suspend fun getSdkTable(projectId: ProjectRootId): List<JpsSdk>
  suspend fun isDotIdeaExternalStorageEnabled(projectId: ProjectRootId): Boolean
  suspend fun prepareForBuild(projectId: ProjectRootId): RpcResult<Unit, JpsError>
  suspend fun startSearchingForTests(projectId: ProjectRootId, searchingTaskId: String): RpcResult<Unit, JpsError>
  suspend fun updateAdhocProject(projectId: ProjectRootId, file: FileAddress)
}

/** Names the build-server API; calls reach it through the kernel, not through this descriptor. */
object JpsApiRemoteApiDescriptorImpl : RemoteApiDescriptor<JpsApi> {
  override val apiFqn: String get() = "fleet.java.protocol.JpsApi"
  /**
   * Throws here, whereas a generated descriptor's client stub passes each call's method name and
   * arguments to invocationHandler. Likewise, call and getSignature below throw instead of running
   * the method on impl and describing it.
   */
  override fun clientStub(invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?): JpsApi = unsupported()
  override suspend fun call(impl: JpsApi, methodName: String, args: Array<Any?>): Any? = unsupported()
  override fun getSignature(methodName: String): RpcSignature = unsupported()
  private fun unsupported(): Nothing = throw UnsupportedOperationException("The build-server API is served in process here")
}
