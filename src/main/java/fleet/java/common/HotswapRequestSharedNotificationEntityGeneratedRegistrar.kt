/*
 * Builds the database schema for the hotswap request entity and returns the factory that creates
 * its instances. It first names every supertype, then links each property to any attribute already
 * known for it, declares the three attributes this type owns, and finally looks up all five again
 * to pass their ids to the schema object.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.common.notifications.SharedNotificationEntity
import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity

object HotswapRequestSharedNotificationEntityGeneratedRegistrar : SchemaRegistrar {

  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, DurableEntity::class)
    RTsuperclass(this, SharedEntity::class)
    RTsuperclass(this, SharedNotificationEntity::class)
    RTsuperclass(this, HotswapRequestSharedNotificationEntity::class)
    // When an attribute already exists for the property, the property is added to it; when none is
    // found, let is skipped and the attribute is declared further down.
    RTfindAttribute(this, HotswapRequestSharedNotificationEntity::service)?.let {
      RTaddPropertyToAttribute(this, it, HotswapRequestSharedNotificationEntity::service)
    }
    RTfindAttribute(this, HotswapRequestSharedNotificationEntity::projectRootEntity)?.let {
      RTaddPropertyToAttribute(this, it, HotswapRequestSharedNotificationEntity::projectRootEntity)
    }
    RTfindAttribute(this, HotswapRequestSharedNotificationEntity::generatedPaths)?.let {
      RTaddPropertyToAttribute(this, it, HotswapRequestSharedNotificationEntity::generatedPaths)
    }
    // time and uid are attributes of SharedNotificationEntity and DurableEntity, so this type's
    // properties are attached to those same attributes rather than getting new ones.
    RTfindAttribute(this, SharedNotificationEntity::time)?.let {
      RTaddPropertyToAttribute(this, it, HotswapRequestSharedNotificationEntity::time)
    }
    RTfindAttribute(this, DurableEntity::uid)?.let {
      RTaddPropertyToAttribute(this, it, HotswapRequestSharedNotificationEntity::uid)
    }
    RTdeclareAttribute(this, HotswapRequestSharedNotificationEntity::generatedPaths, "fleet.java.common.HotswapRequestSharedNotificationEntity/generatedPaths", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // projectRootEntity and service share one flag set, which differs from generatedPaths only in
    // the second and sixth flags.
    RTdeclareAttribute(this, HotswapRequestSharedNotificationEntity::projectRootEntity, "fleet.java.common.HotswapRequestSharedNotificationEntity/projectRootEntity", RTSchemaConstructor(false, true, false, false, false, true, true, false))
    RTdeclareAttribute(this, HotswapRequestSharedNotificationEntity::service, "fleet.java.common.HotswapRequestSharedNotificationEntity/service", RTSchemaConstructor(false, true, false, false, false, true, true, false))
    // Each !! throws if an attribute is still missing. The argument order must match the schema
    // constructor (uid, time, generatedPaths, projectRootEntity, service), or the accessors would
    // read the wrong attributes.
    return HotswapRequestSharedNotificationEntityGeneratedSchema(
      RTfindAttribute(this, DurableEntity::uid)!!.toLong(),
      RTfindAttribute(this, SharedNotificationEntity::time)!!.toLong(),
      RTfindAttribute(this, HotswapRequestSharedNotificationEntity::generatedPaths)!!.toLong(),
      RTfindAttribute(this, HotswapRequestSharedNotificationEntity::projectRootEntity)!!.toLong(),
      RTfindAttribute(this, HotswapRequestSharedNotificationEntity::service)!!.toLong(),
    )
  }
}
