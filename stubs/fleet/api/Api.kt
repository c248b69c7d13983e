// Stand-in for the platform's API types: paths and file addresses, results, project roots, and file reads and
// writes on this machine over java.nio.
package fleet.api

import fleet.common.FsService
import fleet.util.UID
import kotlinx.serialization.Serializable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

enum class Os { Linux, Windows, Macos }

val Os.lineSeparator: String get() = if (this == Os.Windows) "\r\n" else "\n"
val Os.pathSeparator: String get() = if (this == Os.Windows) ";" else ":"

/** A path with '/' between its segments. */
@Serializable
data class ProtocolPath(val value: String) {
  val name: String get() = value.substringAfterLast('/')

  fun child(name: String): ProtocolPath = ProtocolPath(value.trimEnd('/') + "/" + name)
  fun child(names: List<String>): ProtocolPath = names.fold(this) { path, name -> path.child(name) }

  /** Whether [prefix] is this path or a directory above it, compared by whole segments. */
  fun startsWith(prefix: ProtocolPath): Boolean = value == prefix.value || value.startsWith(prefix.value.trimEnd('/') + "/")

  fun joinToString(): String = value
  override fun toString(): String = value

  companion object {
    fun isAbsolutePath(path: String, os: Os): Boolean =
      if (os == Os.Windows) path.matches(Regex("[A-Za-z]:[\\\\/].*")) else path.startsWith("/")

    fun of(path: String, os: Os): ProtocolPath = ProtocolPath(if (os == Os.Windows) path.replace('\\', '/') else path)
  }
}

@Serializable
data class FileAddress(val path: ProtocolPath, val hostId: String) {
  override fun toString(): String = "$hostId:$path"
}

fun FileAddress.startsWith(prefix: FileAddress): Boolean = hostId == prefix.hostId && path.startsWith(prefix.path)

@Serializable
data class ProjectRootId(val uid: UID)

sealed interface ProjectRootStatus {
  object Ready : ProjectRootStatus
  object Ignored : ProjectRootStatus
}

fun ProjectRootStatus.isReadyForRequests(): Boolean = this == ProjectRootStatus.Ready

@Serializable
data class Location(val file: FileAddress, val line: Int)

@Serializable
sealed class RpcResult<out T, out E> {
  @Serializable
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()

  @Serializable
  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()
}

fun <T> RpcResult<T, *>.unwrap(): T = when (this) {
  is RpcResult.Success -> value
  is RpcResult.Failure -> throw IllegalStateException(error.toString())
}

data class FsError(val reason: String)

val FsError.message: String get() = reason

enum class OpenMode { New }

suspend fun FsService.readFile(path: ProtocolPath): RpcResult<ByteArray, FsError> =
  try {
    RpcResult.Success(Files.readAllBytes(Path.of(path.joinToString())))
  }
  catch (e: IOException) {
    RpcResult.Failure(FsError(e.toString()))
  }

@JvmName("readFileOf")
suspend fun readFile(fsService: FsService, path: ProtocolPath): RpcResult<ByteArray, FsError> = fsService.readFile(path)

/** [OpenMode.New] fails when the file exists. */
suspend fun writeFileAndUnwrap(fsService: FsService, path: ProtocolPath, content: ByteArray, mode: OpenMode) {
  Files.write(Path.of(path.joinToString()), content, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
}
