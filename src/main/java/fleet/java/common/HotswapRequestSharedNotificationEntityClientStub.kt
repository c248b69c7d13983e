/*
 * Gives RPC callers an object typed as the entity, but every property getter and setter calls
 * noEntityState, so no entity state is read or written through it; none of the properties calls
 * the stored invocation handler.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.noEntityState
import fleet.common.fs.SharedProjectRootEntity

class HotswapRequestSharedNotificationEntityClientStub(val invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?) : HotswapRequestSharedNotificationEntity {
  override var service: HotswapService
    get() = noEntityState()
    set(value) = noEntityState()

  override var projectRootEntity: SharedProjectRootEntity
    get() = noEntityState()
    set(value) = noEntityState()

  override var generatedPaths: Map<String, Set<String>>
    get() = noEntityState()
    set(value) = noEntityState()
}
