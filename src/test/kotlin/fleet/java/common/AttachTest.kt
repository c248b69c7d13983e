/*
 * Calls attachJvmDebugger twice in one change and checks that each call leaves one
 * JvmAttachedEntity, in call order. Each entity joins a run node named after the address with a
 * JVM debug session, and the session's JSON configuration holds the given title or, without one,
 * host:port.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.byEntityType
import example.startHost
import fleet.java.protocol.JvmDebugAddress
import fleet.java.protocol.JvmDebugConfiguration
import fleet.java.protocol.jvmDebuggerId
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AttachTest {
  @Test
  fun `attaching makes a run node, a debug session and the entity that joins them`() {
    val host = startHost()
    val first = JvmDebugAddress("localhost", 5005)
    val second = JvmDebugAddress("build-box", 8000)
    runBlocking(host.kernel) {
      change {
        attachJvmDebugger(first, "server", autoAttach = true)
        attachJvmDebugger(second)
      }
    }
    val attached = byEntityType(JvmAttachedEntity::class)
    assertTrue(attached.all { it is JvmAttachedEntityGeneratedImpl })
    assertEquals(listOf("Attached to localhost:5005", "Attached to build-box:8000"), attached.map { it.runNodeEntity.name })
    // Only the first call asked for autoAttach, so the default is false.
    assertEquals(listOf(true, false), attached.map { it.autoAttach })
    assertEquals(attached.map { it.runNodeEntity }, attached.map { it.session.runNode })
    assertEquals(listOf(jvmDebuggerId, jvmDebuggerId), attached.map { it.session.debuggerId })
    // The session keeps its configuration as JSON, so it is decoded with the JvmDebugConfiguration
    // serializer before comparing.
    assertEquals(listOf(JvmDebugConfiguration("server", first), JvmDebugConfiguration("build-box:8000", second)),
                 attached.map { Json.decodeFromJsonElement(JvmDebugConfiguration.serializer(), it.session.configuration) })
  }
}
