/*
 * Reads the list of classes a build generated, then either hotswaps them at once or posts a
 * notification that asks first, depending on the run setting. maybeReloadChangedClasses finds the
 * one HotswapService with a ready project root that contains the project. It reads the
 * generated-files report through the project's file service and parses it into a map from root to
 * class paths. That map goes either straight to the service or into a new
 * HotswapRequestSharedNotificationEntity.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.Ident
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.isReadyForRequests
import fleet.api.message
import fleet.api.readFile
import fleet.common.ProjectRootsHookService
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.fsService
import fleet.common.notifications.initSharedNotification
import fleet.common.topology.ServiceEntity
import fleet.common.topology.service
import fleet.java.protocol.HotswapApi
import fleet.kernel.change
import fleet.kernel.shared
import fleet.rpc.Rpc
import fleet.util.logging.KLoggers

/**
 * A single entity is both a topology service entity and a HotswapApi endpoint, so the
 * reloadChangedClasses call below reaches whichever service was matched.
 */
@Ident("fleet.java.protocol.HotswapApi")
@Rpc
interface HotswapService : ServiceEntity<HotswapApi>, HotswapApi

private val logger by lazy { KLoggers.logger() }

suspend fun maybeReloadChangedClasses(
    projectDir: FileAddress,
    generatedFilesFilePath: ProtocolPath,
    runHotswapSettings: RunHotswapSettings
) {
    if (runHotswapSettings == RunHotswapSettings.Never) {
        return
    }

    // Proceeds only when exactly one service has a ready root covering projectDir; of nested roots
    // the deepest is taken. With none, or with several services matching, singleOrNull gives null
    // and the function returns without reloading or notifying.
    val (service, sharedProjectStatus) = byEntityType(HotswapService::class).flatMap { hotswapService ->
        val projectRootMonitoringService = hotswapService.provider.service<ProjectRootsHookService>()
                                           ?: return@flatMap emptyList()

        val projectRoots = projectRootMonitoringService.lookup(SharedProjectRootStatusEntity::projectRootService)
        // For roots [a] and [a, b] that both cover the project, joinToString gives lengths 1 and
        // 4, so [a, b] sorts first and take(1) keeps it.
        projectRoots.filter {
                           // Whole path segments are compared, so /proj2 is not under /proj.
                           it.status.isReadyForRequests() && projectDir.path.startsWith(it.root.fileAddress.path)
                       }.sortedByDescending { it.root.fileAddress.path.joinToString().length }.take(1).map {
                           hotswapService to it
                       }
    }.singleOrNull() ?: return

    // Unlike the early returns, a missing FsService throws an IllegalArgumentException.
    val fsApi = requireNotNull(fsService(projectDir)) { "Cannot find FsService for $projectDir " }

    // A failed read is logged only at debug level and then ends the function with no reload.
    val generatedFilesBuffer = when (val result = fsApi.readFile(generatedFilesFilePath)) {
        is RpcResult.Failure -> {
            logger.debug { "Unable to read generated_classes file: ${result.error.message}" }
            return
        }
        is RpcResult.Success<ByteArray> -> result.value
    }

    val generatedFilesOutput = generatedFilesBuffer.decodeToString()
    val changedClassesMap = mutableMapOf<String, MutableSet<String>>()
    // The output consists of "root:" / "path:" line pairs
    val lines = generatedFilesOutput.lines().iterator()
    // Lines are read two at a time. For root:/a, path:X, root:/a, path:Y the map becomes {/a: {X,
    // Y}}. A malformed pair is logged and skipped, while a lone last line stops the loop and keeps
    // the pairs already read.
    while (lines.hasNext()) {
        val rootLine = lines.next()
        if (lines.hasNext()) {
            val pathLine = lines.next()
            if (rootLine.startsWith(ROOT_PREFIX) && pathLine.startsWith(PATH_PREFIX)) {
                changedClassesMap.getOrPut(rootLine.substring(ROOT_PREFIX.length)) { hashSetOf() }.add(pathLine.substring(PATH_PREFIX.length))
            } else {
                logger.error("Unexpected generated files output format. Expected '${rootLine}' to start with '$ROOT_PREFIX' and '$pathLine' to start with '$PATH_PREFIX'")
            }
        } else {
            logger.error("Expected generated files output to contain even number of lines")
            logger.debug { "Generated files output file:\n$generatedFilesOutput" }
            break
        }
    }
    // When nothing was parsed, neither a notification nor a reload happens.
    if (changedClassesMap.isEmpty()) {
        return
    }
    // Never has already returned above, so Ask records a request as a notification and every other
    // setting reloads at once.
    when (runHotswapSettings) {
        RunHotswapSettings.Ask -> {
            change {
                shared {
                    new(HotswapRequestSharedNotificationEntity::class) {
                        initSharedNotification(this)
                        projectRootEntity = sharedProjectStatus.root
                        generatedPaths = changedClassesMap
                        this.service = service
                    }
                }
            }
        }
        else -> {
            service.reloadChangedClasses(sharedProjectStatus.root.id, changedClassesMap)
        }
    }
}

/**
 * Prefixes are removed by their length, so root:/a gives the key /a and a bare path: line gives an
 * empty path.
 */
private const val PATH_PREFIX = "path:"
private const val ROOT_PREFIX = "root:"
