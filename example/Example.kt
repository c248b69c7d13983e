// The example: does the host's part for this module. It starts the stand-in host (stubs/standin) with the
// module's schemas and service types, runs one job and prints what came back.
package example

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.settings.Settings
import fleet.java.common.FleetJdkFinderService
import fleet.java.protocol.JpsBuildRunTask
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.util.UID
import fleet.java.common.HotswapRequestSharedNotificationEntity
import fleet.java.common.HotswapRequestSharedNotificationEntityGeneratedRegistrar
import fleet.java.common.HotswapService
import fleet.java.common.JpsService
import fleet.java.common.JpsServiceGeneratedRegistrar
import fleet.java.common.JvmAttachedEntity
import fleet.java.common.JvmAttachedEntityGeneratedRegistrar
import fleet.java.common.JvmProjectModelService
import fleet.java.common.RunHotswapSettings
import fleet.java.common.addToCp
import fleet.java.common.attachJvmDebugger
import fleet.java.common.getRuntimeClasspathFromBackend
import fleet.java.common.javaRuntimesSettingKey
import fleet.java.common.jpsStandaloneVersionSettingKey
import fleet.java.common.jpsWrapperVersionSettingKey
import fleet.java.common.kotlinVersionSettingKey
import fleet.java.common.maybeReloadChangedClasses
import fleet.java.common.removeFromCp
import fleet.java.common.toRuntimeDescriptions
import fleet.java.protocol.JvmDebugAddress
import fleet.java.protocol.JvmSourceSetId
import fleet.kernel.change
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import standin.Host
import standin.start
import java.io.File
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.readLines

/** Starts the host with this module's registrars and services; the tests start it here too. */
fun startHost(projectRoots: List<Path> = emptyList(), ignoredRoots: List<Path> = emptyList(), jdkFinder: Boolean = false): Host =
  start(registrars = listOf(HotswapRequestSharedNotificationEntityGeneratedRegistrar, JvmAttachedEntityGeneratedRegistrar, JpsServiceGeneratedRegistrar),
        hotswapService = HotswapService::class,
        projectModelService = JvmProjectModelService::class,
        jpsService = JpsService::class,
        jdkFinderService = FleetJdkFinderService::class.takeIf { jdkFinder },
        projectRoots = projectRoots,
        ignoredRoots = ignoredRoots)

/**
 * Text printed when the first argument is missing or unknown; trimMargin strips the indent and the
 * leading bar from each line, so a command line such as "  |  hotswap" keeps its two-space indent.
 */
private val usage = """
  |usage: COMMAND ARGS
  |  hotswap DIR GENERATED_FILE Always|Ask|Never
  |  classpath DIR SOURCE_SET [tests]
  |  add-cp WORKDIR CLASSPATH [module] -- OPTION...
  |  remove-cp ENTRIES -- OPTION...
  |  attach HOST PORT [TITLE] [auto]
  |  runtimes SETTINGS_JSON [finder]
  |  jps DIR
""".trimMargin()

/**
 * Each branch starts its own host with only the roots and services that command needs, then runs
 * the module call inside runBlocking on the host's kernel context and prints what came back.
 */
fun main(args: Array<String>) {
  when (args.firstOrNull()) {
    "hotswap" -> {
      // Destructuring takes the two paths after the command, and the setting name in args[3] is
      // read below; with fewer than two paths component2 throws IndexOutOfBoundsException.
      val (dir, file) = args.drop(1).map { Path.of(it) }
      // The directory becomes a project root; HotswapTest shows that without a ready root nothing
      // is reloaded or asked.
      val host = startHost(projectRoots = listOf(dir))
      runBlocking(host.kernel) {
        // valueOf needs the exact spelling Always, Ask or Never and throws
        // IllegalArgumentException for any other word; the generated file goes in as a bare path,
        // the directory as a full address.
        maybeReloadChangedClasses(host.address(dir), host.address(file).path, RunHotswapSettings.valueOf(args[3]))
      }
      // Read after runBlocking returns, so it sees any request stored by the Ask setting.
      val requests = byEntityType(HotswapRequestSharedNotificationEntity::class)
      // Each reload carries only a root id, which is matched back to its file address among
      // host.roots; single throws unless exactly one root matches.
      host.hotswap.reloads.forEach { (root, paths) -> println("reloaded in ${host.roots.single { it.id == root }.fileAddress}: $paths") }
      requests.forEach {
        println("asked to reload: uid=${it.uid.id} time=${it.time} root=${it.projectRootEntity.fileAddress} service=${it.service.api} paths=${it.generatedPaths}")
      }
      // Both lists stay empty for Never and whenever no reload or request was made.
      if (host.hotswap.reloads.isEmpty() && requests.isEmpty()) println("nothing was reloaded")
    }
    "classpath" -> {
      val dir = Path.of(args[1])
      // A path that is not an existing directory is not registered, so the call returns null and
      // the "no project root" line is printed.
      val host = startHost(projectRoots = listOf(dir).filter { it.isDirectory() })
      // Unlimited capacity lets the backend send its messages without a reader waiting; they are
      // drained only after the call returns.
      val output = Channel<Blob>(Channel.UNLIMITED)
      runBlocking(host.kernel) {
        val classpath = getRuntimeClasspathFromBackend(host.address(dir), JvmSourceSetId(args[2]), args.getOrNull(3) == "tests", output)
        // Closing the channel lets toList finish once the buffered messages are read; left open,
        // toList would suspend forever.
        output.close()
        output.toList().forEach { println("message: ${it.bytes.decodeToString()}") }
        // A null classpath means no non-ignored project root holds the directory; otherwise
        // entries print one per line under "classpath:".
        println(classpath?.joinToString("\n", "classpath:\n") ?: "no project root holds $dir")
      }
    }
    "add-cp" -> {
      // Options are everything after the first "--"; with no "--", indexOf gives -1, drop(0) keeps
      // every argument, and the command word is passed along too.
      val options = args.drop(args.indexOf("--") + 1)
      val host = startHost()
      // args[3] must exist; in "add-cp WORKDIR CLASSPATH -- ..." it is "--", which is not "module"
      // and so selects -cp.
      val result = runBlocking(host.kernel) { addToCp(options, args[2], host.address(Path.of(args[1])), args[3] == "module") }
      println("options: ${result.joinToString(" ")}")
      // Only an "@" option absent from the input is printed, such as the copy addToCp makes of a
      // relative arg file; drop(1) removes the "@" to get its path.
      result.firstOrNull { it.startsWith("@") && it !in options }?.let { argFile ->
        println("arg file ${argFile.drop(1)}:")
        Path.of(argFile.drop(1)).readLines().forEach { println("  $it") }
      }
    }
    "attach" -> {
      val host = startHost()
      // A non-numeric port makes toInt throw NumberFormatException.
      val address = JvmDebugAddress(args[1], args[2].toInt())
      // A fourth argument of "auto" is the flag, so it is not taken as a title.
      val title = args.getOrNull(3)?.takeIf { it != "auto" }
      // Checking the last argument lets "auto" work with or without a title.
      val autoAttach = args.last() == "auto"
      runBlocking(host.kernel) {
        // Without a title the default is used, which AttachTest shows as host:port.
        change { if (title == null) attachJvmDebugger(address, autoAttach = autoAttach) else attachJvmDebugger(address, title, autoAttach) }
      }
      byEntityType(JvmAttachedEntity::class).forEach {
        println("run node: ${it.runNodeEntity.name}")
        println("session: debugger ${it.session.debuggerId}, configuration ${it.session.configuration}")
        println("autoAttach: ${it.autoAttach}")
      }
    }
    "runtimes" -> {
      // Keys missing from the file give their defaults, as RuntimesTest shows.
      val settings = Settings.read(Path.of(args[1]))
      // The JDK finder service is registered only for "finder"; without it the runtimes are
      // described locally.
      val host = startHost(jdkFinder = args.getOrNull(2) == "finder")
      for (key in listOf(javaRuntimesSettingKey, jpsStandaloneVersionSettingKey, jpsWrapperVersionSettingKey, kotlinVersionSettingKey)) {
        println("${key.key}: ${settings[key]}")
      }
      // The !! throws if the host's provider has no file service; RuntimesTest shows that a
      // runtime with a relative path is dropped here.
      runBlocking(host.kernel) { settings[javaRuntimesSettingKey].toRuntimeDescriptions(host.provider.fileService!!) }.forEach {
        println("runtime: '${it.toolchainName}' at ${it.path} ${it.properties}")
      }
    }
    "jps" -> {
      val dir = Path.of(args[1])
      val host = startHost(projectRoots = listOf(dir))
      // single throws unless exactly one root was registered, which one directory gives.
      val root = host.roots.single().id
      val jps = byEntityType(JpsService::class).single()
      // One test's TeamCity attributes, reused below by findTestLocation and findTestRunTasks.
      val test = TeamCityAttributes(mapOf("name" to "testAdd", "locationHint" to "src/CalcTest.java", "line" to "12"))
      println("JpsService uid=${jps.uid.id} api=${jps.api} provider host=${jps.provider.host}")
      runBlocking(host.kernel) {
        println("prepareForBuild: ${jps.prepareForBuild(root)}")
        println("getProjectDataStoragePath: ${jps.getProjectDataStoragePath(root)}")
        println("isDotIdeaExternalStorageEnabled: ${jps.isDotIdeaExternalStorageEnabled(root)}")
        println("getExternalProjectConfigurationPath: ${jps.getExternalProjectConfigurationPath(root)}")
        println("getSdkTable: ${jps.getSdkTable(root)}")
        println("getCompilerProcessAdditionalVmOptions: ${jps.getCompilerProcessAdditionalVmOptions(root)}")
        println("getCompilerProcessAdditionalClasspathEntries: " +
                jps.getCompilerProcessAdditionalClasspathEntries(root, JpsBuildRunTask("build"), mapOf("kind" to "full")))
        println("startSearchingForTests: ${jps.startSearchingForTests(root, "search-1")}")
        println("findTestLocation: ${jps.findTestLocation(root, test)}")
        // A random UID keys the test, so the printed map differs on each run.
        println("findTestRunTasks: ${jps.findTestRunTasks(root, RunTask("tests"), mapOf(UID.random() to test))}")
        println("updateAdhocProject: ${jps.updateAdhocProject(root, host.address(dir.resolve("Main.java")))}")
        println("clearJpsCache: ${jps.clearJpsCache(root)}")
      }
    }
    "remove-cp" -> println("options: " + removeFromCp(args.drop(args.indexOf("--") + 1), args[1].split(File.pathSeparator), File.pathSeparator).joinToString(" "))
    else -> println(usage)
  }
}
