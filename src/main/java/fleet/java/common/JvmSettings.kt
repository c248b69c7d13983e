/*
 * Declares the settings keys for Java runtimes and for the JPS, JPS wrapper and Kotlin versions,
 * and turns configured Java runtimes into toolchain descriptions. That conversion asks the JDK
 * finder entity on the host serving the file system when it still exists. Otherwise it builds the
 * descriptions directly from the runtime paths.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.Os
import fleet.common.FsService
import fleet.common.fileAddress
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.topology.hostId
import fleet.common.topology.servingHostId
import fleet.java.protocol.JavaHomeAndName
import fleet.kernel.withEntities
import fleet.plugins.smartMode.common.SmartModeProblemId
import fleet.rpc.client.durable
import fleet.schema.common.schemaForType
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.withFromSettings
import kotlin.reflect.typeOf

const val JPS_WRAPPER_VERSION = "0.33"
private const val JPS_STANDALONE_VERSION = "243.7594"
private const val KOTLIN_VERSION = "1.9.24"

val javaRuntimeSmartModeProblem = SmartModeProblemId("java.runtime")

/**
 * Runtimes are read only from the HOST location, and default to an empty list; the schema is built
 * lazily from the list type.
 */
val javaRuntimesSettingKey: SettingsKey<List<JavaRuntime>> = SettingsKey(
  key = "java.runtimes",
  defaultValue = emptyList(),
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.HOST),
  schema = lazy { schemaForType(typeOf<List<JavaRuntime>>(), emptyList<JavaRuntime>()) }
)

/**
 * The version keys below accept PROJECT and HOST locations, and default to the constants above.
 */
val jpsStandaloneVersionSettingKey: SettingsKey<String> = SettingsKey(
  key = "jps.version",
  defaultValue = JPS_STANDALONE_VERSION,
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.PROJECT, SettingsLocation.HOST)
)

val jpsWrapperVersionSettingKey: SettingsKey<String> = SettingsKey(
  key = "jps.wrapper.version",
  defaultValue = JPS_WRAPPER_VERSION,
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.PROJECT, SettingsLocation.HOST)
)

val kotlinVersionSettingKey: SettingsKey<String> = SettingsKey(
  key = "kotlin.version",
  defaultValue = KOTLIN_VERSION,
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.PROJECT, SettingsLocation.HOST)
)

/**
 * In both branches, runtimes whose path gives no file address are dropped, and autoDiscovered is
 * passed into every result.
 */
suspend fun List<JavaRuntime>.toRuntimeDescriptions(fsService: FsService, autoDiscovered: Boolean = false): List<ToolchainDescription> {
  // prefer the JDK finder running on the host that serves the file system
  val fleetJdkFinder = byEntityType(FleetJdkFinderService::class).firstOrNull { it.provider.hostId == fsService.servingHostId }
  // A null finder compares unequal to true, so a missing or retracted finder falls through to the
  // local conversion.
  if (fleetJdkFinder?.exists() == true) {
    val javaHomes = mapNotNull { runtime ->
      fsService.fileAddress(runtime.path).getOrNull()?.let { path ->
        JavaHomeAndName(path, runtime.name, autoDiscovered)
      }
    }

    // The finder call runs inside durable and withEntities scoped to the finder entity.
    return durable {
      withEntities(fleetJdkFinder) {
        fleetJdkFinder.javaHomesToRuntimes(javaHomes)
      }
    }
  }
  // Local fallback: a null runtime name becomes an empty toolchain name.
  return mapNotNull { runtime ->
    fsService.fileAddress(runtime.path).getOrNull()?.let { address ->
      ToolchainDescription(
        path = address,
        toolchainName = runtime.name ?: "",
        properties = ToolchainDescription.emptyProperties.withFromSettings(autoDiscovered)
      )
    }
  }
}
