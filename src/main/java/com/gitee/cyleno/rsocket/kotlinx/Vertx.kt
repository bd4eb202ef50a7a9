/*
 * Extension functions on Vertx that send RSocket requests through one agent kept at file level;
 * rSocketAgent must run first, or reading the lateinit field throws. Each call takes the agent's
 * client and turns the Reactor result into coroutine form: awaiting completion, one reply, or a
 * Flow.
 */
package com.gitee.cyleno.rsocket.kotlinx

import com.gitee.cyleno.rsocket.IRSocketAgent
import io.cloudevents.CloudEvent
import io.rsocket.Payload
import io.vertx.core.Vertx
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.reactor.awaitSingle
import kotlinx.coroutines.reactor.awaitSingleOrNull
import kotlinx.coroutines.reactor.mono
import org.reactivestreams.Publisher
import reactor.core.publisher.Mono

/**
 * Shared by every Vertx instance; calling rSocketAgent again replaces it.
 */
private lateinit var AGENT: IRSocketAgent

fun Vertx.rSocketAgent(agent: IRSocketAgent) {
    AGENT = agent
}

/**
 * event.payload(route) runs only when the client subscribes to the mono.
 */
suspend fun Vertx.fireAndForget(event: CloudEvent, route: String) {
    AGENT
        .rSocketClient()
        .fireAndForget(mono { event.payload(route) })
        .awaitSingleOrNull()
}

suspend fun Vertx.metadataPush(payloadMono: Mono<Payload?>) {
    AGENT
        .rSocketClient()
        .metadataPush(payloadMono)
        .awaitSingleOrNull()
}

suspend fun Vertx.fireAndForget(payloadMono: Mono<Payload?>) {
    AGENT
        .rSocketClient()
        .fireAndForget(payloadMono)
        .awaitSingleOrNull()
}

/**
 * awaitSingle throws if the reply completes empty.
 */
suspend fun Vertx.requestResponse(payloadMono: Mono<Payload?>) = AGENT
    .rSocketClient()
    .requestResponse(payloadMono)
    .awaitSingle()

/**
 * Returns a cold Flow, so nothing is requested until it is collected.
 */
suspend fun Vertx.requestStream(payloadMono: Mono<Payload?>) = AGENT
    .rSocketClient()
    .requestStream(payloadMono)
    .asFlow()

suspend fun Vertx.requestChannel(payloads: Publisher<Payload?>) = AGENT
    .rSocketClient()
    .requestChannel(payloads)
    .asFlow()
