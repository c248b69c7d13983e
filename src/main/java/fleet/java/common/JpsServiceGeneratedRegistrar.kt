/*
 * Registers the JpsService entity type with the database schema and produces the factory that
 * builds its instances. It declares the supertypes and binds JpsService's overriding properties to
 * the attributes already defined for ServiceEntity and DurableEntity. It then packs those
 * attribute ids into a JpsServiceGeneratedSchema.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.common.topology.ServiceEntity
import fleet.kernel.DurableEntity
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.SharedEntity

@Suppress("ALL")
public object JpsServiceGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(DurableEntity::class)
    RTsuperclass(SharedEntity::class)
    RTsuperclass(ResolvableApiEntity::class)
    RTsuperclass(ServiceEntity::class)
    RTsuperclass(JpsService::class)
    (com.jetbrains.rhizomedb.impl.RTfindAttribute(ServiceEntity<*>::api))?.let {
      com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute(it, JpsService::api)
    }
    (com.jetbrains.rhizomedb.impl.RTfindAttribute(ServiceEntity<*>::provider))?.let {
      com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute(it, JpsService::provider)
    }
    (com.jetbrains.rhizomedb.impl.RTfindAttribute(ServiceEntity<*>::sourceOfTruth))?.let {
      com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute(it, JpsService::sourceOfTruth)
    }
    (com.jetbrains.rhizomedb.impl.RTfindAttribute(DurableEntity::uid))?.let {
      com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute(it, JpsService::uid)
    }
    // The Long ids returned here are the keys JpsServiceGeneratedImpl passes to RTget and RTset,
    // so a wrong mapping would make a property read another attribute.
    return JpsServiceGeneratedSchema(
      uidAttr = com.jetbrains.rhizomedb.impl.RTfindAttribute(DurableEntity::uid)!!.toLong(),
      apiAttr = com.jetbrains.rhizomedb.impl.RTfindAttribute(ServiceEntity<*>::api)!!.toLong(),
      providerAttr = com.jetbrains.rhizomedb.impl.RTfindAttribute(ServiceEntity<*>::provider)!!.toLong(),
      sourceOfTruthAttr = com.jetbrains.rhizomedb.impl.RTfindAttribute(ServiceEntity<*>::sourceOfTruth)!!.toLong())
  }
}
