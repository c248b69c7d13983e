// Stand-in for the entity database's schema runtime (rhizomedb.impl), as generated registrars and entities call it.
// The platform's own attributes exist once their class is named with RTsuperclass; attribute flags are not
// enforced.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import fleet.common.notifications.SharedNotificationEntity
import fleet.common.topology.ServiceEntity
import fleet.kernel.DurableEntity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class BaseEntity(override val eid: Int, val entityType: KClass<*>, val initialized: Boolean) : Entity {
  override fun toString(): String = "${entityType.simpleName}#$eid"
}

fun interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder(val db: DB) {
  val classes = mutableListOf<KClass<*>>()
}

data class RTSchemaConstructor(val indexed: Boolean, val many: Boolean, val unique: Boolean, val tupled: Boolean,
                               val cascadeDelete: Boolean, val cascadeDeleteBy: Boolean, val required: Boolean,
                               val log: Boolean)

/** Runs the registrar; its factory makes the entities of the class it names last. */
fun DB.register(registrar: SchemaRegistrar) {
  val builder = SchemaBuilder(this)
  val factory = with(registrar) { builder.registerSchema() }
  factories[builder.classes.last()] = factory
}

private val platformAttributes: Map<KClass<*>, List<KProperty<*>>> by lazy {
  mapOf(DurableEntity::class to listOf(DurableEntity::uid),
        SharedNotificationEntity::class to listOf(SharedNotificationEntity::time),
        ServiceEntity::class to listOf(ServiceEntity<*>::api, ServiceEntity<*>::provider, ServiceEntity<*>::sourceOfTruth))
}

fun RTsuperclass(builder: SchemaBuilder, type: KClass<*>) {
  builder.classes += type
  platformAttributes[type]?.forEach { builder.db.attributes.getOrPut(it) { builder.db.newAttribute() } }
}

fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Int? = builder.db.attributes[property]

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) {
  builder.db.attributes[property] = attribute
}

fun RTdeclareAttribute(builder: SchemaBuilder, property: KProperty<*>, ident: String, schema: RTSchemaConstructor) {
  builder.db.attributes[property] = builder.db.attributeIdents.getOrPut(ident) { builder.db.newAttribute() }
}

fun RTget(entity: Entity, attribute: Long): Any? = DB.current.values[entity.eid]?.get(attribute)

fun RTset(entity: Entity, attribute: Long, value: Any?) {
  DB.current.values.getOrPut(entity.eid) { hashMapOf() }[attribute] = value
}

// The same calls with the builder or the entity in context.
context(builder: SchemaBuilder)
@JvmName("RTsuperclassInContext")
fun RTsuperclass(type: KClass<*>) = RTsuperclass(builder, type)

context(builder: SchemaBuilder)
@JvmName("RTfindAttributeInContext")
fun RTfindAttribute(property: KProperty<*>): Int? = RTfindAttribute(builder, property)

context(builder: SchemaBuilder)
@JvmName("RTaddPropertyToAttributeInContext")
fun RTaddPropertyToAttribute(attribute: Int, property: KProperty<*>) = RTaddPropertyToAttribute(builder, attribute, property)

context(entity: Entity)
@JvmName("RTgetInContext")
fun RTget(attribute: Long): Any? = RTget(entity, attribute)

context(entity: Entity)
@JvmName("RTsetInContext")
fun RTset(attribute: Long, value: Any?) = RTset(entity, attribute, value)
