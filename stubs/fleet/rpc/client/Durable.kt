// Stand-in for the RPC client's durable calls: on this machine there is no connection to lose, so the body runs once.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
