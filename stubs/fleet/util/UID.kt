// Stand-in for the platform's unique ids.
package fleet.util

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}
