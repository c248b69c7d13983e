/*
 * Attaches a JVM debugger by creating, in one shared change, a run node, a debug session
 * configured for the address, and the entity that links them.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.createDebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.java.protocol.JvmDebugAddress
import fleet.java.protocol.JvmDebugConfiguration
import fleet.java.protocol.jvmDebuggerId
import fleet.kernel.shared
import kotlinx.serialization.json.Json

fun ChangeScope.attachJvmDebugger(address: JvmDebugAddress, processTitle: String = address.toString(), autoAttach : Boolean = false) {
  shared {
    val jvmDebugConfiguration = JvmDebugConfiguration(
      processTitle,
      address
    )

    val runNodeEntity =
      RunNodeEntity("Attached to $address")

    // The configuration is stored as JSON under the JVM debugger id. The run node must exist first
    // because the session references it.
    val debugSessionEntity = createDebugSessionEntity(
      jvmDebuggerId,
      runNodeEntity,
      Json.encodeToJsonElement(JvmDebugConfiguration.serializer(), jvmDebugConfiguration)
    )

    new(JvmAttachedEntity::class) {
      this.runNodeEntity = runNodeEntity
      session = debugSessionEntity
      this.autoAttach = autoAttach
    }
  }
}
