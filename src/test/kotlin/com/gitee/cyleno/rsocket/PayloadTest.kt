/*
 * Unit tests of payload handling with no broker or network. They cover a bare CloudEventHandler
 * answering pings and passing decoded events to its hooks. They also check that a payload's route,
 * CloudEvent and JSON object read back as written. Last, RSocketMetadata reads the route and mime
 * type from hand-built composite metadata and falls back to defaults when the metadata is empty.
 */
package com.gitee.cyleno.rsocket

import com.gitee.cyleno.rsocket.kotlinx.buffer
import com.gitee.cyleno.rsocket.kotlinx.cloudEvent
import com.gitee.cyleno.rsocket.kotlinx.jsonObject
import com.gitee.cyleno.rsocket.kotlinx.payload
import com.gitee.cyleno.rsocket.kotlinx.route
import com.gitee.cyleno.rsocket.service.PingRequest
import com.gitee.cyleno.rsocket.verticle.CloudEventHandler
import io.cloudevents.CloudEvent
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.Unpooled
import io.rsocket.Payload
import io.rsocket.metadata.CompositeMetadataCodec
import io.rsocket.metadata.MimeTypeMetadataCodec
import io.rsocket.metadata.TaggingMetadataCodec
import io.rsocket.metadata.WellKnownMimeType
import io.rsocket.util.DefaultPayload
import io.vertx.kotlin.core.json.jsonObjectOf
import kotlinx.coroutines.reactor.awaitSingle
import kotlinx.coroutines.reactor.awaitSingleOrNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PayloadTest {
    /**
     * Started as a ping, then retyped to "test", so handlers treat it as an ordinary event with a
     * known id and data.
     */
    private val event = PingRequest.cloudEvent("test").withType("test").withData("text/plain", "data".toByteArray()).build()

    @Test
    fun `cloud event handler answers pings and decodes events for its hooks`(): Unit = runBlocking {
        // Only requestResponse is overridden, and its reply is the decoded event's id.
        val handler = object : CloudEventHandler {
            override suspend fun requestResponse(event: CloudEvent): Payload = DefaultPayload.create(event.id)
        }
        // A ping-typed event is answered "Pong" without reaching the hook.
        assertEquals("Pong", handler.requestResponse(PingRequest.cloudEvent("test").payload("any")).awaitSingle().buffer().toString())
        assertEquals(event.id, handler.requestResponse(event.payload("any")).awaitSingle().buffer().toString())
        // A hook left unimplemented surfaces as NotImplementedError once fireAndForget is called
        // and awaited.
        assertThrows<NotImplementedError> { handler.fireAndForget(event.payload("any")).awaitSingleOrNull() }
    }

    @Test
    fun `payloads read back their route, event and json`(): Unit = runBlocking {
        // Routing to "svc" puts the route in the metadata and the event in the data, so both read
        // back separately.
        val payload = event.payload("svc")
        assertEquals("svc", payload.route())
        val read = payload.cloudEvent()
        assertEquals(listOf(event.id, event.type, "data"), listOf(read.id, read.type, String(read.data!!.toBytes())))
        // A JSON object survives payload() and jsonObject() unchanged.
        assertEquals(jsonObjectOf("a" to 1), jsonObjectOf("a" to 1).payload().jsonObject())
    }

    @Test
    fun `rsocket metadata reads the route and the message mime type`() {
        val alloc = ByteBufAllocator.DEFAULT
        // Builds composite metadata by hand: a routing tag "svc" plus a per-message mime type of
        // text/plain.
        val metadata = alloc.compositeBuffer()
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, alloc, WellKnownMimeType.MESSAGE_RSOCKET_ROUTING,
            TaggingMetadataCodec.createTaggingContent(alloc, listOf("svc")))
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, alloc, WellKnownMimeType.MESSAGE_RSOCKET_MIMETYPE,
            MimeTypeMetadataCodec.encode(alloc, WellKnownMimeType.TEXT_PLAIN))
        val read = RSocketMetadata(DefaultPayload.create(Unpooled.EMPTY_BUFFER, metadata))
        assertEquals("svc" to WellKnownMimeType.TEXT_PLAIN, read.route to read.messageMimetype)
        // With no metadata at all, the route falls back to BROKER_ROUTE and the mime type to
        // application/json.
        val empty = RSocketMetadata(DefaultPayload.create(Unpooled.EMPTY_BUFFER, Unpooled.EMPTY_BUFFER))
        assertEquals(BROKER_ROUTE to WellKnownMimeType.APPLICATION_JSON, empty.route to empty.messageMimetype)
    }
}
