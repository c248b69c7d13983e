/*
 * Helpers for building JVM command lines. getRuntimeClasspathFromBackend uses findProjectRootId to
 * locate the JvmProjectModelService that owns a project root, forwards its output and returns the
 * classpath entries on the project's host. removeFromCp and addToCp rewrite a -cp or -classpath
 * option found through classpathIndex. addToCp can also rewrite an @argument file and merges
 * entries with mergeClassPath.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.Ident
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.FileAddress
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProtocolPath
import fleet.api.lineSeparator
import fleet.api.pathSeparator
import fleet.api.readFile
import fleet.api.startsWith
import fleet.api.unwrap
import fleet.api.writeFileAndUnwrap
import fleet.common.ProjectRootsHookService
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.fsService
import fleet.common.topology.ServiceEntity
import fleet.java.protocol.JpsApi
import fleet.java.protocol.JvmSourceSetId
import fleet.rpc.Rpc
import fleet.rpc.core.Blob
import fleet.util.channels.channels
import fleet.util.logging.KLoggers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList

@Ident("fleet.java.protocol.JpsApi")
@Rpc
interface JpsService : ServiceEntity<JpsApi>, JpsApi

private val logger by lazy { KLoggers.logger({}) }

fun ServiceEntity<*>.findProjectRootId(projectRoot: FileAddress): ProjectRootId? {
  // Only services that share this entity's provider are searched, and the first
  // ProjectRootsHookService among them is used; without one the result is null.
  val service = provider.lookup(ServiceEntity<*>::provider).firstOrNull { it is ProjectRootsHookService } as? ProjectRootsHookService
  if (service != null) {
    val statuses = service.lookup(SharedProjectRootStatusEntity::projectRootService)

    val foundProjectRoot = statuses.find {
      // Ignored roots are skipped, and the first remaining root whose address is a prefix of
      // projectRoot wins, so with nested roots the result depends on lookup order.
      it.status !is ProjectRootStatus.Ignored && projectRoot.startsWith(it.root.fileAddress)
    }
    if (foundProjectRoot != null) {
      return foundProjectRoot.root.id
    }
  }
  return null
}

suspend fun getRuntimeClasspathFromBackend(
  projectRoot: FileAddress,
  module: JvmSourceSetId,
  includeTests: Boolean,
  output: SendChannel<Blob>? = null,
): List<String>? {

  // Returns null when no JvmProjectModelService knows a root containing projectRoot; otherwise the
  // first match supplies both the root id and the service to query.
  val (projectRootId, projectModelService) = byEntityType(JvmProjectModelService::class).firstNotNullOfOrNull {
    val projectRootId = it.findProjectRootId(projectRoot)
    if (projectRootId != null) projectRootId to it else null
  } ?: return null


  // The unlimited buffer lets the service send output lines without suspending while nothing reads
  // them yet.
  val (sendChannel, receiveChannel) = channels<String>(Channel.UNLIMITED)
  return receiveChannel.consume {

    val localSourceSetClasspath = projectModelService.getSourceSetRuntimeClasspath(
      projectRootId,
      module,
      includeTests,
      sendChannel)

    // collect finishes only once sendChannel is closed. Each line is forwarded to output as its
    // bytes, or dropped when output is null.
    consumeAsFlow().collect {
      output?.send(Blob(it.toByteArray()))
    }
    localSourceSetClasspath.mapNotNull { localCpEntry ->
      if (localCpEntry.hostId == projectRoot.hostId) {
        localCpEntry.path.joinToString()
      }
      else {
        // entries from another host can't be used here, skip them
        logger.error { "Suspicious file `${localCpEntry}` got for project root `$projectRoot`" }
        null
      }
    }.toList()
  }
}

fun removeFromCp(options: List<String>, entriesToRemove: List<String>?, pathSeparator: String): List<String> {
  // Null or empty removals return the original list unchanged.
  if (entriesToRemove == null || entriesToRemove.isEmpty()) return options
  val cpIndex = options.classpathIndex()
  return if (cpIndex != -1) {
    val entriesToRemoveSet = entriesToRemove.toSet()
    val newClasspathEntries = options[cpIndex + 1].split(pathSeparator).filter { !entriesToRemoveSet.contains(it) }
    val mutable = options.toMutableList()
    // If every entry was removed, the flag and its value are both dropped. For example, ["-cp",
    // "a:b"] minus [a, b] with ":" gives an empty list.
    if (newClasspathEntries.isEmpty()) {
      mutable.removeAt(cpIndex + 1)
      mutable.removeAt(cpIndex)
    }
    else {
      mutable[cpIndex + 1] = newClasspathEntries.joinToString(separator = pathSeparator)
    }
    mutable
  }
  else {
    options
  }
}

suspend fun addToCp(options: List<String>, classpath: String, workingDir: FileAddress, useModulePath: Boolean): List<String> {
  val fsService = requireNotNull(fsService(workingDir)) { "Cannot find FsService for $workingDir " }
  val argFileIndex = options.indexOfFirst { it.startsWith('@') }
  val cpIndex = options.classpathIndex()
  // The argument file is rewritten only when the command line itself has no -cp or -classpath;
  // otherwise the inline option is merged.
  return if (argFileIndex != -1 && cpIndex == -1) {
    val argFileName = options[argFileIndex].substring(1)
    val argFile = if (ProtocolPath.isAbsolutePath(argFileName, fsService.os)) {
      ProtocolPath.of(argFileName, fsService.os)
    }
    else {
      // A relative argument file name is resolved against workingDir, split on "/" into path
      // segments.
      workingDir.path.child(argFileName.split("/"))
    }
    val arguments = readFile(fsService, argFile).unwrap().decodeToString().lines().toMutableList()

    val argFileIndexCP = arguments.classpathIndex()
    if (argFileIndexCP == -1) {
      if (useModulePath) {
        arguments.add("--module-path")
      }
      else {
        arguments.add("-classpath")
      }
      arguments.add(classpath)
    }
    else {
      arguments[argFileIndexCP + 1] = mergeClassPath(arguments[argFileIndexCP + 1], classpath, fsService.os)
    }
    // The updated arguments go to a new file with the same name in a fresh temp directory; the
    // original argument file is not written.
    val tmpDirForFixedArgFile = fsService.createTempDir()
    val fixedArgFile = tmpDirForFixedArgFile.child(argFile.name)
    writeFileAndUnwrap(fsService, fixedArgFile, arguments.joinToString(fsService.os.lineSeparator).encodeToByteArray(),
                       mode = OpenMode.New)

    val mutable = options.toMutableList()
    mutable.removeAt(argFileIndex)
    mutable.add(argFileIndex, "@" + fixedArgFile.joinToString())
    mutable
  }
  else {
    if (cpIndex != -1) {
      val mutable = options.toMutableList()
      mutable[cpIndex + 1] = mergeClassPath(mutable[cpIndex + 1], classpath, fsService.os)
      mutable
    }
    else {
      // With neither an argument file nor a classpath flag, the flag and value are appended at the
      // end.
      options + listOf(if (useModulePath) "--module-path" else "-cp", classpath)
    }
  }
}

/**
 * Puts new entries first in their given order, then old entries not already among them. For
 * example, old "a:b:c" and new "c:d" with ":" give "c:d:a:b"; duplicates within the old list are
 * kept.
 */
private fun mergeClassPath(oldClassPath: String, newClassPath: String, os: Os): String {
  // preserve the order and content of new classpath
  val newClassPathElements = newClassPath.split(os.pathSeparator)
  // something like set minus
  val newClassPathElementsSet = newClassPathElements.toSet()
  val oldClassPathElements = oldClassPath.split(os.pathSeparator).filter {
    !newClassPathElementsSet.contains(it)
  }
  return (newClassPathElements + oldClassPathElements).joinToString(os.pathSeparator)
}

private fun List<String>.classpathIndex(): Int {
  // Only exact "-cp" or "-classpath" tokens count, and "-cp" wins when both appear; -1 means
  // neither is present.
  val cpIndex = indexOf("-cp")
  return if (cpIndex != -1) cpIndex else indexOf("-classpath")
}
