/*
 * Splits a payload's composite metadata into a map keyed by well-known MIME type. From that map it
 * derives the route and the message MIME type, using the broker route and JSON when either entry
 * is absent.
 */
package com.gitee.cyleno.rsocket

import io.netty.buffer.ByteBuf
import io.rsocket.Payload
import io.rsocket.metadata.CompositeMetadata
import io.rsocket.metadata.WellKnownMimeType

class RSocketMetadata(payload: Payload) {
    private val metadataStore: Map<WellKnownMimeType, ByteBuf>
    private val routeMetadata: RouteMetadata
    private val messageMetadata: MessageMetadata
    val route: String
    val messageMimetype: WellKnownMimeType

    init {
        // associate keeps the last entry when two share a MIME type, and the !! throws if an entry
        // carries no MIME string.
        metadataStore = CompositeMetadata(payload.metadata(), false).associate {
            val type = WellKnownMimeType.fromString(it.mimeType!!)
            type to it.content
        }
        routeMetadata = RouteMetadata(metadataStore)
        messageMetadata = MessageMetadata(metadataStore)
        route = routeMetadata.route ?: BROKER_ROUTE
        messageMimetype = messageMetadata.type ?: WellKnownMimeType.APPLICATION_JSON
    }
}
