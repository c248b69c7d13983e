// Stand-in for the platform's toolchain protocol.
package fleet.toolchain.protocol

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

@Serializable
data class ToolchainDescription(val path: FileAddress, val toolchainName: String, val properties: Map<String, String>) {
  companion object {
    val emptyProperties: Map<String, String> = emptyMap()
  }
}

fun Map<String, String>.withFromSettings(fromSettings: Boolean): Map<String, String> = this + ("fromSettings" to fromSettings.toString())
