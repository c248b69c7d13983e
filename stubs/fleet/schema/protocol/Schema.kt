// Stand-in for the platform's settings schemas: a schema decodes a value through its serializer.
package fleet.schema.protocol

import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass

class Schema<T>(val serializer: KSerializer<T>) {
  annotation class DataKind(val kind: KClass<*>)
}

object AbsoluteExistingDirectoryPathKind
