// Stand-in for the platform's kernel: changes to the entity database, the base entity types and API resolution.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.noEntityState
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Kernel(val db: DB) : AbstractCoroutineContextElement(Kernel) {
  companion object Key : CoroutineContext.Key<Kernel>
}

fun CoroutineContext.getKernel(): Kernel = this[Kernel] ?: error("No kernel in this coroutine context")

interface DurableEntity : Entity {
  var uid: UID
    get() = noEntityState()
    set(value) = noEntityState()
}

interface SharedEntity : DurableEntity

interface ResolvableApiEntity : Entity {
  /** The backend bound to the descriptor's API name. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> resolve(kernel: Kernel, descriptor: RemoteApiDescriptor<T>): T =
    kernel.db.backends[descriptor.apiFqn] as T? ?: error("No backend serves ${descriptor.apiFqn}")
}

suspend fun <T> change(body: ChangeScope.() -> T): T = ChangeScope(DB.current).body()

fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = body()

/**
 * Checks the entities only once, before the body starts, and never cancels the body if one of them
 * is deleted later; the platform's withEntities cancels the body when any of its entities goes
 * away.
 */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T {
  check(entities.all { it.exists() }) { "An entity is gone" }
  return coroutineScope(body)
}
