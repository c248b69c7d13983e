// Stand-in for the platform's file service (this machine's files over java.nio) and project-roots service.
package fleet.common

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.topology.ServiceEntity
import java.nio.file.Files

class FsService(val hostId: String) {
  val os: Os = System.getProperty("os.name").let {
    when {
      it.startsWith("Windows") -> Os.Windows
      it.startsWith("Mac") -> Os.Macos
      else -> Os.Linux
    }
  }

  suspend fun createTempDir(): ProtocolPath = ProtocolPath.of(Files.createTempDirectory("fleet").toString(), os)
}

/** Fails for a relative path. */
fun FsService.fileAddress(path: String): Result<FileAddress> = runCatching {
  require(ProtocolPath.isAbsolutePath(path, os)) { "Not an absolute path: $path" }
  FileAddress(ProtocolPath.of(path, os), hostId)
}

interface ProjectRootsHookService : ServiceEntity<ProjectRootsHookService>
