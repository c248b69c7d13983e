/*
 * Registers the JvmAttachedEntity schema. It names the supertypes, binds the Kotlin properties to
 * attributes and declares the three attributes of its own with their flags. It then returns a
 * factory that holds the four attribute ids.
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
import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity

public object JvmAttachedEntityGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this,LegacyEntity::class)
    RTsuperclass(this,DurableEntity::class)
    RTsuperclass(this,SharedEntity::class)
    RTsuperclass(this,JvmAttachedEntity::class)
    // Each lookup uses ?.let, so a property is bound only if the builder already knows its
    // attribute; missing ones are skipped here.
    RTfindAttribute(this,JvmAttachedEntity::runNodeEntity)?.let {
      RTaddPropertyToAttribute(this,it,JvmAttachedEntity::runNodeEntity)
    }
    RTfindAttribute(this,JvmAttachedEntity::session)?.let {
      RTaddPropertyToAttribute(this,it,JvmAttachedEntity::session)
    }
    RTfindAttribute(this,JvmAttachedEntity::autoAttach)?.let {
      RTaddPropertyToAttribute(this,it,JvmAttachedEntity::autoAttach)
    }
    // uid is not declared in this method; it is found through DurableEntity and bound to this
    // type's uid property.
    RTfindAttribute(this,DurableEntity::uid)?.let {
      RTaddPropertyToAttribute(this,it,JvmAttachedEntity::uid)
    }
    RTdeclareAttribute(this,JvmAttachedEntity::autoAttach, "fleet.java.common.JvmAttachedEntity/autoAttach", RTSchemaConstructor(indexed=false, many=false, unique=false, tupled=false, cascadeDelete=false, cascadeDeleteBy=false, required=true, log=false))
    // runNodeEntity is unique and carries both cascade flags, while session below is unique with
    // only cascadeDeleteBy; all three attributes are required.
    RTdeclareAttribute(this,JvmAttachedEntity::runNodeEntity, "fleet.java.common.JvmAttachedEntity/runNodeEntity", RTSchemaConstructor(indexed=false, many=false, unique=true, tupled=false, cascadeDelete=true, cascadeDeleteBy=true, required=true, log=false))
    RTdeclareAttribute(this,JvmAttachedEntity::session, "fleet.java.common.JvmAttachedEntity/session", RTSchemaConstructor(indexed=false, many=false, unique=true, tupled=false, cascadeDelete=false, cascadeDeleteBy=true, required=true, log=false))
    // This runs after the declarations, so the !! lookups find every attribute. The ids are passed
    // in the schema's parameter order: uid, autoAttach, runNodeEntity, session.
    return JvmAttachedEntityGeneratedSchema(
      RTfindAttribute(this,DurableEntity::uid)!!.toLong(),RTfindAttribute(this,JvmAttachedEntity::autoAttach)!!.toLong(),RTfindAttribute(this,JvmAttachedEntity::runNodeEntity)!!.toLong(),RTfindAttribute(this,JvmAttachedEntity::session)!!.toLong())
  }
}
