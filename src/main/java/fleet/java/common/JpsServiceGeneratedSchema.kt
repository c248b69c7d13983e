/*
 * Holds the four attribute ids and creates JpsServiceGeneratedImpl entities that carry this schema
 * for their property accesses.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class JpsServiceGeneratedSchema(val uidAttr: Long, val apiAttr: Long, val providerAttr: Long,
                                val sourceOfTruthAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return JpsServiceGeneratedImpl(eid, initialized, this)
  }
}
