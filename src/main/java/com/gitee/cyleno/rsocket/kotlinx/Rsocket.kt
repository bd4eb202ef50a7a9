package com.gitee.cyleno.rsocket.kotlinx

import cn.hutool.core.util.ReflectUtil
import com.fasterxml.jackson.module.kotlin.readValue
import com.gitee.cyleno.core.MAPPER
import com.gitee.cyleno.core.kotlinx.CLOUD_EVENT_FORMAT
import com.gitee.cyleno.core.kotlinx.serialize
import io.cloudevents.CloudEvent
import io.cloudevents.core.builder.CloudEventBuilder
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.util.ReferenceCountUtil
import io.rsocket.DuplexConnection
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.metadata.RoutingMetadata
import io.rsocket.metadata.TaggingMetadataCodec
import io.rsocket.util.DefaultPayload
import io.vertx.core.buffer.Buffer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import java.net.SocketAddress
import kotlinx.coroutines.reactor.awaitSingle
import kotlinx.coroutines.reactor.mono

fun CloudEventBuilder.payload(route: String): Payload = build().payload(route)

/**
 * The route is written as a single tagging entry, so Payload.route() on the receiving side reads
 * it back as the first tag.
 */
fun CloudEvent.payload(route: String): Payload {
    val metadata = TaggingMetadataCodec.createTaggingContent(ByteBufAllocator.DEFAULT, listOf(route))
    return DefaultPayload.create(Unpooled.wrappedBuffer(serialize()), metadata)
}

/**
 * A metadata push carries no data part, so its event travels as the metadata, with no route.
 */
fun CloudEvent.metadataPayload(): Payload = DefaultPayload.create(Unpooled.EMPTY_BUFFER, Unpooled.wrappedBuffer(serialize()))

/**
 * Takes the first tag of the routing metadata; an empty route list makes first() throw
 * NoSuchElementException.
 */
fun Payload.route(): String = RoutingMetadata(metadata()).first()

/**
 * Stores a copy of the buffer's bytes, so later changes to the Buffer do not reach the event.
 */
fun CloudEventBuilder.withData(data: Buffer): CloudEventBuilder = apply { withData(data.bytes) }

fun CloudEventBuilder.withData(data: JsonObject): CloudEventBuilder = apply { withData(data.toBuffer()) }

fun CloudEventBuilder.withData(data: JsonArray): CloudEventBuilder = apply { withData(data.toBuffer()) }

/**
 * Goes through bytes(), so the payload is released after the call and must not be read again.
 */
suspend fun Payload.cloudEvent(): CloudEvent = CLOUD_EVENT_FORMAT.deserialize(bytes())

/**
 * Reads the event that a metadata push carries as its metadata, and releases the payload like bytes().
 */
fun Payload.metadataCloudEvent(): CloudEvent =
    try { CLOUD_EVENT_FORMAT.deserialize(ByteBufUtil.getBytes(sliceMetadata())) } finally { ReferenceCountUtil.safeRelease(this) }

suspend inline fun <reified T> Payload.readJson(): T = MAPPER.readValue<T>(bytes())

// Copies the data out and releases the payload once done.
suspend fun Payload.bytes(): ByteArray =
    mono { ByteBufUtil.getBytes(sliceData()) }.doFinally { ReferenceCountUtil.safeRelease(this) }.awaitSingle()

/**
 * Wraps this array as the payload data; the caller should not change the array afterwards.
 */
fun ByteArray.payload(): Payload = DefaultPayload.create(this)

/**
 * Releases the payload like bytes(); the Buffer owns a copy of the data.
 */
suspend fun Payload.buffer() = Buffer.buffer(bytes())

fun Buffer.payload(): Payload = bytes.payload()

suspend fun Payload.jsonObject() = JsonObject(buffer())

fun JsonObject.payload(): Payload = toBuffer().payload()

suspend fun Payload.jsonArray() = JsonArray(buffer())

fun JsonArray.payload(): Payload = toBuffer().payload()

// Reads the private "connection" field reflectively; null if it is missing or not a DuplexConnection.
fun RSocket.remoteAddress(): SocketAddress? =
    runCatching { ReflectUtil.getFieldValue(this, "connection") }
        .getOrNull()
        ?.let { it as? DuplexConnection }
        ?.remoteAddress()
