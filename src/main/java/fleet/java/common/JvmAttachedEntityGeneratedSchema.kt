/*
 * Holds the numeric attribute ids for JvmAttachedEntity and builds entity instances that carry
 * this schema along for property access.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class JvmAttachedEntityGeneratedSchema(
  public val uidAttr: Long,
  public val autoAttachAttr: Long,
  public val runNodeEntityAttr: Long,
  public val sessionAttr: Long,
) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity =
      JvmAttachedEntityGeneratedImpl(eid, initialized, this)
}
