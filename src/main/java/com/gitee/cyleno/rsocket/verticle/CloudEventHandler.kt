/*
 * Adapts the Payload-based RSocket interface to suspend handlers that take CloudEvent values. Each
 * RSocket override runs inside a mono coroutine and decodes the incoming payload into a
 * CloudEvent. It then delegates to the matching suspend overload of the same name, and turns the
 * result back into a Mono or Flux.
 */
package com.gitee.cyleno.rsocket.verticle

import com.gitee.cyleno.rsocket.kotlinx.cloudEvent
import com.gitee.cyleno.rsocket.kotlinx.metadataCloudEvent
import io.cloudevents.CloudEvent
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.util.DefaultPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.reactor.asFlux
import kotlinx.coroutines.reactor.mono
import org.reactivestreams.Publisher
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface CloudEventHandler : RSocket {
    suspend fun fireAndForget(event: CloudEvent): Unit = TODO()

    suspend fun requestResponse(event: CloudEvent): Payload = TODO()

    suspend fun requestStream(event: CloudEvent): Flow<Payload> = TODO()

    suspend fun requestChannel(events: Flow<CloudEvent>): Flow<Payload> = TODO()

    suspend fun metadataPush(event: CloudEvent): Unit = TODO()

    /**
     * If decoding or the handler throws, the exception reaches the caller as the Mono's error
     * signal.
     */
    override fun fireAndForget(payload: Payload): Mono<Void> = mono {
        val event = payload.cloudEvent()
        fireAndForget(event)
    }.then()

    override fun requestResponse(payload: Payload): Mono<Payload> = mono {
        val event = payload.cloudEvent()
        // A ping event is answered with a fixed Pong payload, so requestResponse(event) is never
        // called for that type.
        when (event.type) {
            "ce:rsocket:PingRequest" -> DefaultPayload.create("Pong")
            else -> requestResponse(event)
        }
    }

    override fun requestStream(payload: Payload): Flux<Payload> =
        mono {
            val event = payload.cloudEvent()
            // The mono emits the handler's Flow once the call returns, and flatMapMany re-emits
            // that Flow's items as the Flux.
            requestStream(event)
        }.flatMapMany { it.asFlux() }

    override fun requestChannel(payloads: Publisher<Payload>): Flux<Payload> =
        mono {
            // Decoding is lazy: each incoming payload becomes a CloudEvent only when the handler
            // collects the mapped Flow.
            requestChannel(payloads.asFlow().map { it.cloudEvent() })
        }.flatMapMany { it.asFlux() }

    /**
     * A metadata push has no data part, so the event is read from the metadata. then() drops the
     * Unit result so only completion or error reaches the caller.
     */
    override fun metadataPush(payload: Payload): Mono<Void> = mono {
        val event = payload.metadataCloudEvent()
        metadataPush(event)
    }.then()
}
