// Stand-in for the platform's topology: service providers on hosts, and the service entities they provide.
package fleet.common.topology

import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.noEntityState
import fleet.common.FsService
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.SharedEntity

interface ServiceProviderEntity : SharedEntity {
  var host: String
  var fileService: FsService?
}

val ServiceProviderEntity.hostId: String get() = host

val FsService.servingHostId: String get() = hostId

interface ServiceEntity<T : Any> : SharedEntity, ResolvableApiEntity {
  var api: String
    get() = noEntityState()
    set(value) = noEntityState()
  var provider: ServiceProviderEntity
    get() = noEntityState()
    set(value) = noEntityState()
  var sourceOfTruth: ServiceEntity<*>?
    get() = noEntityState()
    set(value) = noEntityState()
}

inline fun <reified T : ServiceEntity<*>> ServiceProviderEntity.service(): T? =
  lookup(ServiceEntity<*>::provider).firstNotNullOfOrNull { it as? T }
