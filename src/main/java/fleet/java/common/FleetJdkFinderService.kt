package fleet.java.common

import fleet.api.FileAddress
import fleet.common.topology.ServiceEntity
import fleet.java.protocol.JavaHomeAndName
import fleet.rpc.Rpc
import fleet.toolchain.protocol.ToolchainDescription

/**
 * Finds JDKs and describes Java homes on the host that provides it.
 */
@Rpc
interface FleetJdkFinderService : ServiceEntity<FleetJdkFinderService> {
  suspend fun detectJdkPaths(fileAddress: FileAddress): List<ToolchainDescription>

  suspend fun javaHomesToRuntimes(javaHomes: List<JavaHomeAndName>): List<ToolchainDescription>
}
