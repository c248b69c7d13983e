/*
 * Backs the JpsService entity with database storage and forwards its JPS operations to a remote
 * API. The four properties read and write through RTget and RTset, keyed by attribute ids from the
 * JpsServiceGeneratedSchema given to the constructor. Each suspend method takes the kernel from
 * the calling coroutine's context and passes it, with JpsApiRemoteApiDescriptorImpl, to resolve.
 * It then calls the resolved object's method of the same name with the arguments unchanged and
 * returns what that method returns.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.java.protocol.JpsApiRemoteApiDescriptorImpl
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.JpsError
import fleet.java.protocol.JpsSdk
import fleet.kernel.getKernel
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.util.UID

import kotlin.coroutines.coroutineContext

/**
 * Created by JpsServiceGeneratedSchema.create, which passes itself as entitySchema; eid and
 * initialized go straight to BaseEntity, and JpsService::class tells it which entity type this is.
 */
class JpsServiceGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: JpsServiceGeneratedSchema) : BaseEntity(eid, JpsService::class, initialized), JpsService {

  /**
   * The id in uidAttr is the one the registrar found for DurableEntity::uid; a stored value that
   * is null or not a UID makes this cast throw.
   */
  override var uid: UID
    get() = RTget(this, entitySchema.uidAttr) as UID
    set(`value`) = RTset(this, entitySchema.uidAttr, `value`)

  override var api: String
    get() = RTget(this, entitySchema.apiAttr) as String
    set(`value`) = RTset(this, entitySchema.apiAttr, `value`)

  override var provider: ServiceProviderEntity
    get() = RTget(this, entitySchema.providerAttr) as ServiceProviderEntity
    set(`value`) = RTset(this, entitySchema.providerAttr, `value`)

  /**
   * The nullable cast lets an unset or null value come back as null, where the non-null casts of
   * the other properties would throw.
   */
  override var sourceOfTruth: ServiceEntity<*>?
    get() = RTget(this, entitySchema.sourceOfTruthAttr) as ServiceEntity<*>?
    set(`value`) = RTset(this, entitySchema.sourceOfTruthAttr, `value`)

  /**
   * Nothing is cached: resolve runs on every call, so the target depends on the kernel in the
   * caller's coroutine context at that moment.
   */
  override suspend fun clearJpsCache(projectId: ProjectRootId): RpcResult<Unit, JpsError> {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).clearJpsCache(projectId)
  }

  override suspend fun findTestLocation(projectRoot: ProjectRootId?, attributes: TeamCityAttributes): Location {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).findTestLocation(projectRoot, attributes)
  }

  /**
   * The map and parent task are forwarded without any filtering, so the grouping in the result
   * comes entirely from the resolved call.
   */
  override suspend fun findTestRunTasks(projectRoot: ProjectRootId?, parentRunTask: RunTask, testsWithAttributes: Map<UID, TeamCityAttributes>): Map<RunTask, Set<UID>> {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).findTestRunTasks(projectRoot, parentRunTask, testsWithAttributes)
  }

  override suspend fun getCompilerProcessAdditionalClasspathEntries(projectId: ProjectRootId,
                                                                    jpsBuildRunTask: JpsBuildRunTask, meta: Map<String, String>): List<String> {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).getCompilerProcessAdditionalClasspathEntries(projectId,
                                                                                               jpsBuildRunTask, meta)
  }

  override suspend fun getCompilerProcessAdditionalVmOptions(projectId: ProjectRootId): List<String> {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).getCompilerProcessAdditionalVmOptions(projectId)
  }

  /**
   * A null from the resolved call is returned to the caller as is.
   */
  override suspend fun getExternalProjectConfigurationPath(projectId: ProjectRootId): ProtocolPath? {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).getExternalProjectConfigurationPath(projectId)
  }

  override suspend fun getProjectDataStoragePath(projectId: ProjectRootId): ProtocolPath {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).getProjectDataStoragePath(projectId)
  }

  override suspend fun getSdkTable(projectId: ProjectRootId): List<JpsSdk> {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).getSdkTable(projectId)
  }

  override suspend fun isDotIdeaExternalStorageEnabled(projectId: ProjectRootId): Boolean {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).isDotIdeaExternalStorageEnabled(projectId)
  }

  override suspend fun prepareForBuild(projectId: ProjectRootId): RpcResult<Unit, JpsError> {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).prepareForBuild(projectId)
  }

  override suspend fun startSearchingForTests(projectId: ProjectRootId, searchingTaskId: String): RpcResult<Unit, JpsError> {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).startSearchingForTests(projectId, searchingTaskId)
  }

  /**
   * No exception handling here, so whatever the resolved call throws propagates to the caller.
   */
  override suspend fun updateAdhocProject(projectId: ProjectRootId, file: FileAddress) {
    return resolve(coroutineContext.getKernel(),
                   JpsApiRemoteApiDescriptorImpl).updateAdhocProject(projectId, file)
  }
}
