// Stand-in for the platform's run tasks.
package fleet.protocol.run

data class RunTask(val name: String)
