/*
 * Covers the settings keys and toRuntimeDescriptions over three runtimes: a temporary JDK with a
 * release file and a name, the same path unnamed, and a relative path. Descriptions are made with
 * the host provider's file service, either locally, where unnamed runtimes get an empty name, or
 * through a JDK finder on the same host, which names them from the release version. The relative
 * path is dropped in every test.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.byEntityType
import example.startHost
import fleet.common.settings.Settings
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.change
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import standin.Host
import kotlin.io.path.createTempDirectory
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class RuntimesTest {
  private val jdk = createTempDirectory().apply { resolve("release").writeText("JAVA_VERSION=\"21.0.2\"\n") }
  private val runtimes = listOf(JavaRuntime(jdk.toString(), "corretto"), JavaRuntime(jdk.toString()), JavaRuntime("relative/jdk", "dropped"))

  private fun describe(host: Host) = runBlocking(host.kernel) { runtimes.toRuntimeDescriptions(host.provider.fileService!!) }

  @Test
  fun `settings give the values set, else the defaults`() {
    val file = createTempFile().apply {
      writeText("""{"java.runtimes": [{"path": "/jdk/a", "name": "a"}, {"path": "/jdk/b"}], "kotlin.version": "2.2.0"}""")
    }
    val settings = Settings.read(file)
    // Each listed object becomes a JavaRuntime, and a missing name gives the unnamed form.
    assertEquals(listOf(JavaRuntime("/jdk/a", "a"), JavaRuntime("/jdk/b")), settings[javaRuntimesSettingKey])
    assertEquals("2.2.0", settings[kotlinVersionSettingKey])
    assertEquals(JPS_WRAPPER_VERSION, settings[jpsWrapperVersionSettingKey])
    // A key absent from the file yields its default.
    assertEquals("243.7594", settings[jpsStandaloneVersionSettingKey])
    // An empty settings object gives an empty runtime list.
    assertEquals(emptyList(), Settings(JsonObject(emptyMap()))[javaRuntimesSettingKey])
  }

  @Test
  fun `without a finder runtimes with an address are described locally`() {
    val host = startHost()
    // Local descriptions add fromSettings set to false to the empty properties.
    val properties = ToolchainDescription.emptyProperties + ("fromSettings" to "false")
    assertEquals(listOf(ToolchainDescription(host.address(jdk), "corretto", properties), ToolchainDescription(host.address(jdk), "", properties)),
                 describe(host))
  }

  @Test
  fun `the finder on the file system's host describes runtimes with an address`() {
    assertEquals(listOf("corretto", "21.0.2"), describe(startHost(jdkFinder = true)).map { it.toolchainName })
  }

  @Test
  fun `a finder on another host is not used`() {
    val host = startHost(jdkFinder = true)
    runBlocking(host.kernel) {
      // Moving the finder's provider to another host makes toRuntimeDescriptions describe locally,
      // so the unnamed runtime gets an empty name.
      change { byEntityType(FleetJdkFinderService::class).single().provider = new(ServiceProviderEntity::class) { this.host = "elsewhere" } }
    }
    assertEquals(listOf("corretto", ""), describe(host).map { it.toolchainName })
  }
}
