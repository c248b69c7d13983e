/*
 * Backs the entity with database storage. Each property reads and writes through RTget and RTset
 * using an attribute id from the shared schema object, so an instance holds only its eid, its
 * initialized flag and that schema, never the values themselves. uid and time come from inherited
 * interfaces; the other three are this type's own attributes.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.fs.SharedProjectRootEntity
import fleet.util.UID

class HotswapRequestSharedNotificationEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: HotswapRequestSharedNotificationEntityGeneratedSchema) : BaseEntity(eid, HotswapRequestSharedNotificationEntity::class, initialized), HotswapRequestSharedNotificationEntity {

  override var uid: UID
    get() {
      return RTget(this, entitySchema.uidAttr) as UID
    }
    set(value) {
      RTset(this, entitySchema.uidAttr, value)
    }

  override var time: Long
    get() {
      return RTget(this, entitySchema.timeAttr) as Long
    }
    set(value) {
      RTset(this, entitySchema.timeAttr, value)
    }

  override var generatedPaths: Map<String, Set<String>>
    get() {
      // The cast is unchecked because of type erasure, so the key and element types are not
      // verified on read.
      return RTget(this, entitySchema.generatedPathsAttr) as Map<String, Set<String>>
    }
    set(value) {
      RTset(this, entitySchema.generatedPathsAttr, value)
    }

  override var projectRootEntity: SharedProjectRootEntity
    get() {
      return RTget(this, entitySchema.projectRootEntityAttr) as SharedProjectRootEntity
    }
    set(value) {
      RTset(this, entitySchema.projectRootEntityAttr, value)
    }

  override var service: HotswapService
    get() {
      return RTget(this, entitySchema.serviceAttr) as HotswapService
    }
    set(value) {
      RTset(this, entitySchema.serviceAttr, value)
    }

}
