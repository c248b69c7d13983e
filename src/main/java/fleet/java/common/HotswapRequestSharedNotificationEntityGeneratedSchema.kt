/*
 * Holds the five attribute ids found by the registrar and acts as the factory for entity objects,
 * passing itself to each one so its accessors can reach those ids.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class HotswapRequestSharedNotificationEntityGeneratedSchema(val uidAttr: Long, val timeAttr: Long, val generatedPathsAttr: Long, val projectRootEntityAttr: Long, val serviceAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = HotswapRequestSharedNotificationEntityGeneratedImpl(eid, initialized, this)
}
