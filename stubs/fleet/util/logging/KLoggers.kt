// Stand-in for the platform's logging, handed on to java.util.logging.
package fleet.util.logging

import java.util.logging.Logger

object KLoggers {
  fun logger(): KLogger = KLogger(StackWalker.getInstance().walk { it.skip(1).findFirst().get().className })

  /** The logger of the file or class that the lambda is written in. */
  fun logger(owner: () -> Unit): KLogger = KLogger(owner.javaClass.name)
}

class KLogger(className: String) {
  private val logger = Logger.getLogger(className.substringBefore('$'))

  fun debug(message: () -> Any?) = logger.fine { message().toString() }
  fun error(message: String) = logger.severe(message)
  fun error(message: () -> Any?) = logger.severe { message().toString() }
}
