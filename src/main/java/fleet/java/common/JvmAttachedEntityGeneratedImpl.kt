/*
 * Implements JvmAttachedEntity by reading and writing each property through the database, keyed by
 * attribute ids held in the schema object passed at construction.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.util.UID

/**
 * The schema should come from the registrar, so that its ids match the declared attributes.
 */
public class JvmAttachedEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  public val entitySchema: JvmAttachedEntityGeneratedSchema,
) : BaseEntity(eid, JvmAttachedEntity::class, initialized), JvmAttachedEntity {
  /**
   * Each getter casts the stored value with as, so a missing or differently typed value throws
   * instead of returning null.
   */
  public override var uid: UID
    get() = RTget(entitySchema.uidAttr) as UID
    set(`value`) { RTset(entitySchema.uidAttr,value) }

  public override var autoAttach: Boolean
    get() = RTget(entitySchema.autoAttachAttr) as Boolean
    set(`value`) { RTset(entitySchema.autoAttachAttr,value) }

  public override var runNodeEntity: RunNodeEntity
    get() = RTget(entitySchema.runNodeEntityAttr) as RunNodeEntity
    set(`value`) { RTset(entitySchema.runNodeEntityAttr,value) }

  public override var session: DebugSessionEntity
    get() = RTget(entitySchema.sessionAttr) as DebugSessionEntity
    set(`value`) { RTset(entitySchema.sessionAttr,value) }
}
