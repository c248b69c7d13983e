/*
 * Runs maybeReloadChangedClasses on a temporary directory whose generated_classes file pairs
 * "root:" lines with "path:" lines. The hotswap helper writes that file, starts a host with the
 * directory as a project root or as an ignored root, runs the call and returns the host.
 * Assertions read the reloads the host recorded and the request entities stored for Ask.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.byEntityType
import example.startHost
import kotlinx.coroutines.runBlocking
import standin.Host
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HotswapTest {
  /**
   * A null text leaves the file missing; ready set to false registers the directory only as an
   * ignored root.
   */
  private fun hotswap(generated: String?, settings: RunHotswapSettings, ready: Boolean = true): Host {
    val dir = createTempDirectory()
    val file = dir.resolve("generated_classes")
    generated?.let { file.writeText(it) }
    val host = if (ready) startHost(projectRoots = listOf(dir)) else startHost(ignoredRoots = listOf(dir))
    runBlocking(host.kernel) { maybeReloadChangedClasses(host.address(dir), host.address(file).path, settings) }
    return host
  }

  @Test
  fun `Always reloads the changed classes of each output root`() {
    // Worked case: four pairs group into /out with A.class and B.class, the repeated A.class kept
    // once, and /gen with C.class, all in one reload for the single root.
    val host = hotswap("root:/out\npath:A.class\nroot:/out\npath:B.class\nroot:/out\npath:A.class\nroot:/gen\npath:C.class", RunHotswapSettings.Always)
    val (root, paths) = host.hotswap.reloads.single()
    assertEquals(host.roots.single().id, root)
    assertEquals(mapOf("/out" to setOf("A.class", "B.class"), "/gen" to setOf("C.class")), paths)
  }

  @Test
  fun `Ask stores a notification instead of reloading`() {
    val host = hotswap("root:/out\npath:A.class", RunHotswapSettings.Ask)
    val request = byEntityType(HotswapRequestSharedNotificationEntity::class).single()
    assertTrue(request is HotswapRequestSharedNotificationEntityGeneratedImpl)
    assertEquals(mapOf("/out" to setOf("A.class")), request.generatedPaths)
    assertEquals(host.roots.single(), request.projectRootEntity)
    assertEquals(byEntityType(HotswapService::class).single(), request.service)
    assertTrue(request.uid.id.isNotEmpty() && request.time > 0)
    assertEquals(emptyList(), host.hotswap.reloads)
  }

  @Test
  fun `a malformed pair is skipped and an odd last line ends parsing`() {
    // The second line lacks "path:", so the first pair is skipped; the trailing root:/odd has no
    // path line, and parsing stops there.
    val host = hotswap("root:/out\nA.class\nroot:/out\npath:B.class\nroot:/odd", RunHotswapSettings.Always)
    assertEquals(mapOf("/out" to setOf("B.class")), host.hotswap.reloads.single().second)
  }

  @Test
  fun `nothing happens for Never, without a ready root, or without a readable file`() {
    // Each case must leave neither a reload nor a stored request.
    for (host in listOf(hotswap("root:/out\npath:A.class", RunHotswapSettings.Never),
                        hotswap("root:/out\npath:A.class", RunHotswapSettings.Always, ready = false),
                        hotswap(null, RunHotswapSettings.Ask))) {
      assertEquals(emptyList(), host.hotswap.reloads)
      assertEquals(emptyList(), byEntityType(HotswapRequestSharedNotificationEntity::class))
    }
  }
}
