package fleet.java.common

import com.jetbrains.rhizomedb.Ident

import fleet.common.topology.ServiceEntity
import fleet.java.protocol.HotswapApi
import fleet.rpc.Rpc

/**
 * The identifier is the HotswapApi name, so the entity is found under that string.
 */
@Ident("fleet.java.protocol.HotswapApi")
@Rpc
interface HotswapService : ServiceEntity<HotswapApi>, HotswapApi
