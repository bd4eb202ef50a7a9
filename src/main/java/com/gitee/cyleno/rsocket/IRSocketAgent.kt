/*
 * Wraps an RSocket client in suspend functions for the five interaction models. Each call gets the
 * client from rSocketClient() and builds the outgoing payload by running the caller's block on a
 * fresh cloudEventBuilder(). It can add retryWhen and then turns the reactive result into a
 * suspend value or a Flow.
 */
package com.gitee.cyleno.rsocket

import io.cloudevents.core.builder.CloudEventBuilder
import io.rsocket.Closeable
import io.rsocket.Payload
import io.rsocket.core.RSocketClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.reactor.asFlux
import kotlinx.coroutines.reactor.awaitSingle
import kotlinx.coroutines.reactor.awaitSingleOrNull
import kotlinx.coroutines.reactor.mono
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.util.retry.Retry

interface IRSocketAgent : Closeable {

    suspend fun rSocketClient(): RSocketClient

    suspend fun cloudEventBuilder(): CloudEventBuilder

    suspend fun metadataPush(
        retry: Retry? = null,
        block: suspend CloudEventBuilder.() -> Payload,
    ) {
        // mono { } is cold, so the block and cloudEventBuilder() run only when the publisher is
        // subscribed, not when this function is called.
        rSocketClient()
            .metadataPush(mono { cloudEventBuilder().block() })
            .withRetry(retry)
            .awaitSingleOrNull()
    }

    suspend fun fireAndForget(
        retry: Retry? = null,
        block: suspend CloudEventBuilder.() -> Payload,
    ) {
        rSocketClient()
            .fireAndForget(mono { cloudEventBuilder().block() })
            .withRetry(retry)
            .awaitSingleOrNull()
    }

    /**
     * awaitSingle throws if the response completes without a payload.
     */
    suspend fun requestResponse(
        retry: Retry? = null,
        block: suspend CloudEventBuilder.() -> Payload,
    ): Payload = rSocketClient()
        .requestResponse(mono { cloudEventBuilder().block() })
        .withRetry(retry)
        .awaitSingle()

    /**
     * The returned Flow is cold, so nothing is requested until it is collected.
     */
    suspend fun requestStream(
        retry: Retry? = null,
        block: suspend CloudEventBuilder.() -> Payload,
    ): Flow<Payload> = rSocketClient()
        .requestStream(mono { cloudEventBuilder().block() })
        .withRetry(retry)
        .asFlow()

    /**
     * Unlike the other methods, block runs right away, before the channel is opened, and its Flow
     * becomes the outbound stream.
     */
    suspend fun requestChannel(
        retry: Retry? = null,
        block: suspend () -> Flow<Payload>,
    ): Flow<Payload> = rSocketClient()
        .requestChannel(block().asFlux())
        .withRetry(retry)
        .asFlow()

}

/**
 * A null retry returns the publisher unchanged; otherwise each error is handed to the Retry spec
 * to decide on resubscription.
 */
private fun <T> Mono<T>.withRetry(retry: Retry? = null): Mono<T> = retry?.let { retryWhen(it) } ?: this

private fun <T> Flux<T>.withRetry(retry: Retry? = null): Flux<T> = retry?.let { retryWhen(it) } ?: this
