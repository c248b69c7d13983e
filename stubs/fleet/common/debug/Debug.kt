// Stand-in for the platform's debugger: a debug session is an entity that names its debugger, run node and
// configuration.
package fleet.common.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.SharedEntity
import kotlinx.serialization.json.JsonElement

interface DebugSessionEntity : SharedEntity {
  var debuggerId: String
  var runNode: RunNodeEntity
  var configuration: JsonElement
}

fun ChangeScope.createDebugSessionEntity(debuggerId: String, runNode: RunNodeEntity, configuration: JsonElement): DebugSessionEntity =
  new(DebugSessionEntity::class) {
    this.debuggerId = debuggerId
    this.runNode = runNode
    this.configuration = configuration
  }
