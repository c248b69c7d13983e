/*
 * Caller-side JpsService that forwards every method to invocationHandler. Each call passes the
 * method name with the arguments packed in declared order, then casts the reply to the declared
 * return type.
 */
package fleet.java.common

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.JpsError
import fleet.java.protocol.JpsSdk
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.util.UID

/**
 * invocationHandler does the actual transport; the stub holds no other state.
 */
public class JpsServiceClientStub(
  val invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?,
) : JpsService {
  /**
   * A null projectRoot is passed through as a null array element.
   */
  public override suspend fun findTestLocation(projectRoot: ProjectRootId?, attributes: TeamCityAttributes): Location =
      invocationHandler("findTestLocation", arrayOf(projectRoot, attributes)) as Location

  /**
   * Generic casts like this Map one are unchecked at runtime, so a wrongly typed reply only fails
   * when its contents are used. Casts to plain types such as Location fail at once with
   * ClassCastException.
   */
  public override suspend fun findTestRunTasks(
    projectRoot: ProjectRootId?,
    parentRunTask: RunTask,
    testsWithAttributes: Map<UID, TeamCityAttributes>,
  ): Map<RunTask, Set<UID>> =
      invocationHandler("findTestRunTasks", arrayOf(projectRoot, parentRunTask, testsWithAttributes)) as Map<RunTask, Set<UID>>

  public override suspend fun clearJpsCache(projectId: ProjectRootId): RpcResult<Unit, JpsError> =
      invocationHandler("clearJpsCache", arrayOf(projectId)) as RpcResult<Unit, JpsError>

  public override suspend fun getCompilerProcessAdditionalClasspathEntries(
    projectId: ProjectRootId,
    jpsBuildRunTask: JpsBuildRunTask,
    meta: Map<String, String>,
  ): List<String> =
      invocationHandler("getCompilerProcessAdditionalClasspathEntries", arrayOf(projectId, jpsBuildRunTask, meta)) as List<String>

  public override suspend fun getCompilerProcessAdditionalVmOptions(projectId: ProjectRootId): List<String> =
      invocationHandler("getCompilerProcessAdditionalVmOptions", arrayOf(projectId)) as List<String>

  public override suspend fun getExternalProjectConfigurationPath(projectId: ProjectRootId): ProtocolPath? =
      invocationHandler("getExternalProjectConfigurationPath", arrayOf(projectId)) as ProtocolPath?

  public override suspend fun getProjectDataStoragePath(projectId: ProjectRootId): ProtocolPath =
      invocationHandler("getProjectDataStoragePath", arrayOf(projectId)) as ProtocolPath

  public override suspend fun getSdkTable(projectId: ProjectRootId): List<JpsSdk> =
      invocationHandler("getSdkTable", arrayOf(projectId)) as List<JpsSdk>

  /**
   * A null or non-Boolean reply makes this cast throw instead of yielding false.
   */
  public override suspend fun isDotIdeaExternalStorageEnabled(projectId: ProjectRootId): Boolean =
      invocationHandler("isDotIdeaExternalStorageEnabled", arrayOf(projectId)) as Boolean

  public override suspend fun prepareForBuild(projectId: ProjectRootId): RpcResult<Unit, JpsError> =
      invocationHandler("prepareForBuild", arrayOf(projectId)) as RpcResult<Unit, JpsError>

  public override suspend fun startSearchingForTests(projectId: ProjectRootId, searchingTaskId: String): RpcResult<Unit, JpsError> =
      invocationHandler("startSearchingForTests", arrayOf(projectId, searchingTaskId)) as RpcResult<Unit, JpsError>

  public override suspend fun updateAdhocProject(projectId: ProjectRootId, file: FileAddress) {
    // The method returns nothing, yet the reply is still cast to Unit, so any other reply makes
    // the cast throw.
    invocationHandler("updateAdhocProject", arrayOf(projectId, file)) as Unit
  }
}
