/*
 * Declares the shared notification entity for a hotswap request: the service that would run it,
 * the project root it concerns, and changed class paths keyed by root.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.CascadeDeleteBy

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.notifications.SharedNotificationEntity
import fleet.rpc.Rpc

@Rpc
interface HotswapRequestSharedNotificationEntity : SharedNotificationEntity {
  @CascadeDeleteBy
  var service: HotswapService

  @CascadeDeleteBy
  var projectRootEntity: SharedProjectRootEntity

  var generatedPaths: Map<String, Set<String>>
}
