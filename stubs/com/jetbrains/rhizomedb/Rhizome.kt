// Stand-in for the platform's entity database (rhizomedb): entities and their attribute values kept in memory.
// Types with a registered schema are made by their EntityFactory; any other entity type (host entities, service
// entities) is a plain object that keeps its properties and, for a service entity, passes its API calls to the
// backend bound to its API name.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

interface Entity {
  val eid: Int get() = noEntityState()
}

interface LegacyEntity : Entity

annotation class Ident(val ident: String)
annotation class CascadeDelete
annotation class CascadeDeleteBy

/** For members of objects that only stand for an entity, such as client stubs. */
fun Any.noEntityState(): Nothing = error("${javaClass.simpleName} holds no entity state")

class DB {
  val entities = linkedMapOf<Int, Entity>()
  val values = hashMapOf<Int, MutableMap<Long, Any?>>()
  val attributes = hashMapOf<KProperty<*>, Int>()
  val attributeIdents = hashMapOf<String, Int>()
  val factories = hashMapOf<KClass<*>, EntityFactory>()
  /** Backends that serve the API calls of service entities, by API name. */
  val backends = hashMapOf<String, Any>()

  private var lastAttribute = 0
  fun newAttribute(): Int = ++lastAttribute

  companion object {
    var current = DB()
  }
}

/** The name a service entity's API is bound under: its [Ident], else its own name. */
fun apiName(type: KClass<*>): String = type.java.getAnnotation(Ident::class.java)?.ident ?: type.qualifiedName!!

class ChangeScope(val db: DB) {
  @Suppress("UNCHECKED_CAST")
  fun <T : Entity> new(type: KClass<out T>, init: T.() -> Unit = {}): T {
    val eid = db.entities.size + 1
    val entity = db.factories[type]?.create(eid, true) ?: plainEntity(type, eid)
    db.entities[eid] = entity
    return (entity as T).apply(init)
  }

  private fun plainEntity(type: KClass<*>, eid: Int): Entity {
    val properties = hashMapOf<String, Any?>()
    return Proxy.newProxyInstance(type.java.classLoader, arrayOf(type.java)) { proxy, method, args ->
      val name = method.name
      val arguments = args ?: emptyArray()
      when {
        arguments.lastOrNull() is Continuation<*> -> {
          val backend = db.backends[apiName(type)] ?: error("No backend serves ${apiName(type)}")
          val target = backend.javaClass.methods.first { it.name == name && it.parameterCount == arguments.size }
          try {
            target.invoke(backend, *arguments)
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }
        }
        name == "equals" && arguments.size == 1 -> proxy === arguments[0]
        name == "hashCode" && arguments.isEmpty() -> eid
        name == "toString" && arguments.isEmpty() -> "${type.simpleName}#$eid"
        name == "getEid" -> eid
        name.startsWith("get") && arguments.isEmpty() -> properties[name.removePrefix("get").replaceFirstChar { it.lowercase() }]
        name.startsWith("set") && arguments.size == 1 -> properties.put(name.removePrefix("set").replaceFirstChar { it.lowercase() }, arguments[0]).let { null }
        else -> error("${type.simpleName}.$name is not served here")
      }
    } as Entity
  }
}

fun <T : Any> byEntityType(type: KClass<T>): List<T> = DB.current.entities.values.filterIsInstance(type.java)

/** The entities of type [E] whose [property] points at this one. */
inline fun <reified E : Entity, V : Entity> V.lookup(property: KProperty1<E, V?>): List<E> =
  byEntityType(E::class).filter { property.get(it) == this }

fun Entity.exists(): Boolean = DB.current.entities[eid] === this
