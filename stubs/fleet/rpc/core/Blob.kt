// Stand-in for the RPC layer's binary payload.
package fleet.rpc.core

class Blob(val bytes: ByteArray)
