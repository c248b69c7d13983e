// Stand-in for the platform's shared project roots, their statuses, and the file service of a host.
package fleet.common.fs

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.FsService
import fleet.common.ProjectRootsHookService
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.hostId
import fleet.kernel.SharedEntity

interface SharedProjectRootEntity : SharedEntity {
  var id: ProjectRootId
  var fileAddress: FileAddress
}

interface SharedProjectRootStatusEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var projectRootService: ProjectRootsHookService
  var status: ProjectRootStatus
}

/** The file service of the host that holds [address]. */
fun fsService(address: FileAddress): FsService? =
  byEntityType(ServiceProviderEntity::class).firstNotNullOfOrNull { if (it.hostId == address.hostId) it.fileService else null }
