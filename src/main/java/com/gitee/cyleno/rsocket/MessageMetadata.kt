package com.gitee.cyleno.rsocket

import io.netty.buffer.ByteBuf
import io.rsocket.metadata.WellKnownMimeType

internal class MessageMetadata(metadataStore: Map<WellKnownMimeType, ByteBuf>) {
    val type: WellKnownMimeType?

    init {
        val buf = metadataStore[WellKnownMimeType.MESSAGE_RSOCKET_MIMETYPE]
        // Reads one byte, advancing the buffer's reader index; null when the entry is absent. The
        // high bit only flags a well-known type, so it is masked off before the lookup.
        type = buf?.readByte()?.toInt()?.let { WellKnownMimeType.fromIdentifier(it and 0x7F) }
    }
}
