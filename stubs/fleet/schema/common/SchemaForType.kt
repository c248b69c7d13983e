// Stand-in for the platform's schema builder.
package fleet.schema.common

import fleet.schema.protocol.Schema
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import kotlin.reflect.KType

@Suppress("UNCHECKED_CAST")
fun <T> schemaForType(type: KType, defaultValue: T): Schema<T> = Schema(serializer(type) as KSerializer<T>)
