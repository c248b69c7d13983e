// Stand-in for the platform's channel helpers.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** The two ends of one new channel. */
fun <T> channels(capacity: Int = Channel.RENDEZVOUS): Pair<SendChannel<T>, ReceiveChannel<T>> =
  Channel<T>(capacity).let { it to it }
