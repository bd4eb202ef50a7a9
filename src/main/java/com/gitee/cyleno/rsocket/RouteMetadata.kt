/*
 * Takes the first tag of the routing entry as the route, or null when no routing entry exists.
 * Routing metadata with zero tags makes first() throw.
 */
package com.gitee.cyleno.rsocket

import io.netty.buffer.ByteBuf
import io.rsocket.metadata.RoutingMetadata
import io.rsocket.metadata.WellKnownMimeType

internal class RouteMetadata(metadataStore: Map<WellKnownMimeType, ByteBuf>) {
    val route: String?

    init {
        val buf = metadataStore[WellKnownMimeType.MESSAGE_RSOCKET_ROUTING]
        route = buf?.let { RoutingMetadata(it).first() }
    }
}
