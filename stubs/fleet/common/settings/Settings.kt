// Stand-in for the platform's settings: keys whose values are read from a JSON settings file.
package fleet.common.settings

import fleet.api.Os
import fleet.schema.protocol.Schema
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import java.nio.file.Path
import kotlin.io.path.readText

enum class SettingsLocation { HOST, PROJECT }

class SettingsKey<T>(val key: String, val defaultValue: T, val operatingSystems: Set<Os>, val locations: Set<SettingsLocation>,
                     val schema: Lazy<Schema<T>>? = null)

/** A settings file: a JSON object of values by key. */
class Settings(private val values: JsonObject) {
  /** The value set for [key], decoded through its schema, or else its default. */
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: SettingsKey<T>): T {
    val value = values[key.key] ?: return key.defaultValue
    val serializer = key.schema?.value?.serializer ?: serializer(key.defaultValue!!::class.java) as KSerializer<T>
    return Json.decodeFromJsonElement(serializer, value)
  }

  companion object {
    fun read(file: Path): Settings = Settings(Json.parseToJsonElement(file.readText()).jsonObject)
  }
}
